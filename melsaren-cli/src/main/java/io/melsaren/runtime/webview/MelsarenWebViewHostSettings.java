/*
 * Holds the WebView switches a host must apply, with one fixed packaged-app profile and a
 * developer variant derived from it.
 */
package io.melsaren.runtime.webview;

/** Platform-neutral WebView setting requirements. */
public record MelsarenWebViewHostSettings(
    boolean javaScriptEnabled,
    boolean domStorageEnabled,
    boolean legacyDatabaseEnabled,
    boolean androidAssetFileLoadingAllowed,
    boolean arbitraryFileAccessAllowed,
    boolean contentAccessAllowed,
    boolean fileAccessFromFileUrlsAllowed,
    boolean universalAccessFromFileUrlsAllowed,
    boolean mixedContentAllowed,
    boolean networkLoadsBlocked,
    boolean webContentsDebuggingEnabled,
    boolean mediaPlaybackRequiresUserGesture) {
  /** The hardened production profile shared by every packaged application. */
  public static MelsarenWebViewHostSettings packagedApp() {
    // In positional order: JavaScript and DOM storage on, legacy database off, asset file loading
    // on, arbitrary file, content, cross-file and mixed-content access off, network loads blocked,
    // debugging off, media playback needing a user gesture.
    return new MelsarenWebViewHostSettings(
        true, true, false, true, false, false, false, false, false, true, false, true);
  }

  /** Unblocks network loads and enables debugging; disabling returns the packaged profile. */
  public MelsarenWebViewHostSettings withDeveloperMode(boolean enabled) {
    if (!enabled) {
      // Turning developer mode off discards this instance's values and returns the fixed profile,
      // not a copy with the two flags reset.
      return packagedApp();
    }
    return new MelsarenWebViewHostSettings(
        javaScriptEnabled,
        domStorageEnabled,
        legacyDatabaseEnabled,
        androidAssetFileLoadingAllowed,
        arbitraryFileAccessAllowed,
        contentAccessAllowed,
        fileAccessFromFileUrlsAllowed,
        universalAccessFromFileUrlsAllowed,
        mixedContentAllowed,
        false,
        true,
        mediaPlaybackRequiresUserGesture);
  }
}
