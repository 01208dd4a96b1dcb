/*
 * Sends haptic impact and notification requests over the native bridge, normalizing the style or
 * type string first.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Locale;
import java.util.Map;

public final class Haptics {
    private Haptics() {}

    public static NativePromise<Void> impact() {
        return impact("medium");
    }

    public static NativePromise<Void> impact(String style) {
        return NativeBridge.call("haptics.impact", NativeRequest.payload(Map.of("style", normalize(style, "medium"))), Void.class);
    }

    public static NativePromise<Void> notify(String type) {
        return NativeBridge.call("haptics.notify", NativeRequest.payload(Map.of("type", normalize(type, "success"))), Void.class);
    }

    /**
     * Null or blank falls back to the default; otherwise the value is trimmed and lower-cased with
     * the root locale, so " Heavy " becomes "heavy".
     */
    private static String normalize(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim().toLowerCase(Locale.ROOT);
    }
}
