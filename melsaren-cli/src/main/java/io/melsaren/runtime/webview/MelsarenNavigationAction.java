/*
 * Outcomes of a navigation check; every value except BLOCK counts as allowed.
 */
package io.melsaren.runtime.webview;

public enum MelsarenNavigationAction {
    LOAD_APP,
    LOAD_ASSET,
    DISPATCH_BRIDGE,
    LOAD_ANDROID_ASSET,
    LOAD_DEVELOPMENT_ORIGIN,
    BLOCK
}
