package io.melsaren.nativeui;

/**
 * How far a component is covered on a native platform, from a full native control to a WebView
 * fallback. Reports print the statuses in this order.
 */
public enum NativeComponentStatus {
    NATIVE,
    PARTIAL,
    CUSTOM,
    FALLBACK
}
