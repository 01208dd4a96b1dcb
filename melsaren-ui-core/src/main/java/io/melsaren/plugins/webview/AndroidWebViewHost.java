package io.melsaren.plugins.webview;

import java.util.Objects;

/**
 * Java source of the WebView MainActivity of an Android Melsaren app. The activity fills the screen
 * with one WebView, exposes the native bridge to JavaScript under the bridge name and loads the
 * start page.
 */
public final class AndroidWebViewHost {
    private AndroidWebViewHost() {
    }

    /**
     * startUrl is either a path inside the APK assets ("www/index.html") or an http(s) URL such as
     * a dev server. Blank values fall back to those defaults.
     */
    public record Options(String packageName, String startUrl, String bridgeName) {
        public Options {
            packageName = Objects.requireNonNull(packageName, "packageName").trim();
            startUrl = startUrl == null || startUrl.isBlank() ? "www/index.html" : startUrl.trim();
            bridgeName = bridgeName == null || bridgeName.isBlank() ? "MelsarenNativeBridge" : bridgeName.trim();
        }
    }

    /**
     * Packaged pages load from file:///android_asset/ with network loads blocked and no file
     * access beyond the assets; an http(s) start URL loads as is with network allowed. The bridge
     * answers call(action, payloadJson) with JSON: {"result":...} or {"error":{"code","message"}}.
     */
    public static String mainActivitySource(Options options) {
        Objects.requireNonNull(options, "options");
        boolean remote = options.startUrl().startsWith("http://") || options.startUrl().startsWith("https://");
        String url = remote
            ? options.startUrl()
            : "file:///android_asset/" + options.startUrl().replaceFirst("^/+", "");
        return """
            package %s;

            import android.annotation.SuppressLint;
            import android.app.Activity;
            import android.os.Build;
            import android.os.Bundle;
            import android.webkit.JavascriptInterface;
            import android.webkit.WebSettings;
            import android.webkit.WebView;
            import android.webkit.WebViewClient;

            /**
             * Melsaren WebView host, written by melsaren build --mode android.
             */
            public final class MainActivity extends Activity {
                private static final String START_URL = %s;
                private static final String BRIDGE_NAME = %s;
                private WebView webView;

                @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    webView = new WebView(this);
                    WebSettings settings = webView.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    settings.setDatabaseEnabled(false);
                    settings.setAllowFileAccess(false);
                    settings.setAllowContentAccess(false);
                    settings.setAllowFileAccessFromFileURLs(false);
                    settings.setAllowUniversalAccessFromFileURLs(false);
                    settings.setMediaPlaybackRequiresUserGesture(true);
                    settings.setBlockNetworkLoads(%s);
                    if (Build.VERSION.SDK_INT >= 21) {
                        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                    }
                    webView.setWebViewClient(new WebViewClient());
                    webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
                    setContentView(webView);
                    if (savedInstanceState == null) {
                        webView.loadUrl(START_URL);
                    } else {
                        webView.restoreState(savedInstanceState);
                    }
                }

                @Override
                protected void onSaveInstanceState(Bundle outState) {
                    super.onSaveInstanceState(outState);
                    webView.saveState(outState);
                }

                @Override
                public void onBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        super.onBackPressed();
                    }
                }

                @Override
                protected void onDestroy() {
                    webView.removeJavascriptInterface(BRIDGE_NAME);
                    webView.destroy();
                    super.onDestroy();
                }

                /**
                 * The JavaScript side of the bridge. Calls arrive on a background thread.
                 */
                private static final class Bridge {
                    @JavascriptInterface
                    public String call(String action, String payloadJson) {
                        if ("device.info".equals(action)) {
                            return "{\\"result\\":{\\"platform\\":\\"android\\",\\"model\\":" + json(Build.MODEL)
                                    + ",\\"osVersion\\":" + json(Build.VERSION.RELEASE) + ",\\"isVirtual\\":"
                                    + Build.FINGERPRINT.contains("generic") + "}}";
                        }
                        return "{\\"error\\":{\\"code\\":\\"unsupported\\",\\"message\\":"
                                + json("No Android handler for " + action) + "}}";
                    }

                    private static String json(String value) {
                        String text = value == null ? "" : value;
                        return "\\"" + text.replace("\\\\", "\\\\\\\\").replace("\\"", "\\\\\\"") + "\\"";
                    }
                }
            }
            """.formatted(options.packageName(), quote(url), quote(options.bridgeName()), !remote);
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
