/*
 * Decides whether a WebView may navigate to a URI and carries the host settings and
 * Content-Security-Policy rules that go with that decision. decideNavigation lowercases the scheme
 * and routes to one helper per scheme: melsaren URIs are resolved through the app session, and
 * file URIs pass only for Android asset or resource paths. HTTP(S) passes only for allowlisted
 * origins under developer settings, and about passes only for about:blank. The two factories fix
 * the combination of settings, rules and origins, and the instance is not changed after
 * construction.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.app.MelsarenResolvedUrl;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/** Combines URL policy with the Android WebView capability baseline. */
public final class MelsarenWebViewPolicy {
  private final MelsarenWebViewHostSettings settings;
  private final MelsarenContentSecurityRules contentSecurityRules;
  private final Set<String> allowedDevelopmentOrigins;

  private MelsarenWebViewPolicy(
      MelsarenWebViewHostSettings settings,
      MelsarenContentSecurityRules contentSecurityRules,
      Collection<String> allowedDevelopmentOrigins) {
    this.settings = settings;
    this.contentSecurityRules = contentSecurityRules;
    // A malformed origin string makes URI.create throw IllegalArgumentException here, so a bad
    // allowlist fails when the policy is created rather than at navigation.
    this.allowedDevelopmentOrigins = normalizeOrigins(allowedDevelopmentOrigins);
  }

  /** Production policy for apps served from Android assets and blocked network APIs. */
  public static MelsarenWebViewPolicy packagedApp() {
    return new MelsarenWebViewPolicy(
        MelsarenWebViewHostSettings.packagedApp(),
        MelsarenContentSecurityRules.packagedApp(),
        Set.of());
  }

  /** Preview policy allowing only explicitly trusted development HTTP(S) origins. */
  public static MelsarenWebViewPolicy developerPreview(Collection<String> allowedOrigins) {
    // The raw origins go both to the CSP rules and to normalizeOrigins; only the normalized set is
    // consulted by decideHttpNavigation.
    return new MelsarenWebViewPolicy(
        MelsarenWebViewHostSettings.packagedApp().withDeveloperMode(true),
        MelsarenContentSecurityRules.developerPreview(allowedOrigins),
        allowedOrigins);
  }

  /** Android WebView settings that must be applied before loading content. */
  public MelsarenWebViewHostSettings settings() {
    return settings;
  }

  /** Content-Security-Policy contract for local assets and development previews. */
  public MelsarenContentSecurityRules contentSecurityRules() {
    return contentSecurityRules;
  }

  /** Normalized HTTP(S) origins allowed only in developer preview mode. */
  public Set<String> allowedDevelopmentOrigins() {
    // Returns an unmodifiable copy so callers cannot alter the allowlist held by the policy.
    return Set.copyOf(allowedDevelopmentOrigins);
  }

  /** Allows only Melsaren navigation, about:blank, optional Android assets, and allowlisted previews. */
  public MelsarenNavigationDecision decideNavigation(URI uri, MelsarenAppSession session) {
    if (uri == null || uri.getScheme() == null) {
      return MelsarenNavigationDecision.block("navigation.url_invalid");
    }

    // Lowercasing sends HTTPS:, File: and MELSAREN: to the same branches as their lowercase forms;
    // an unknown scheme is echoed in the block reason.
    String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
    return switch (scheme) {
      case "melsaren" -> decideMelsarenNavigation(uri, session);
      case "file" -> decideFileNavigation(uri);
      case "http", "https" -> decideHttpNavigation(uri);
      // about:BLANK also matches because the whole URI string is lowercased; about:blank#x and
      // every other about: URI are blocked.
      case "about" ->
          isAboutBlank(uri)
              ? MelsarenNavigationDecision.allow(
                  MelsarenNavigationAction.LOAD_APP, "navigation.about_blank")
              : MelsarenNavigationDecision.block("navigation.about_blocked");
      default -> MelsarenNavigationDecision.block("navigation.scheme_blocked:" + scheme);
    };
  }

  private MelsarenNavigationDecision decideMelsarenNavigation(URI uri, MelsarenAppSession session) {
    // A session is required only for melsaren URIs; other schemes are decided without it.
    if (session == null) {
      return MelsarenNavigationDecision.block("navigation.session_required");
    }

    try {
      // Any RuntimeException from resolve becomes a block decision instead of propagating;
      // otherwise the resolved kind picks the action and the resolved URL is attached to the
      // decision.
      MelsarenResolvedUrl resolved = session.resolve(uri);
      return switch (resolved.kind()) {
        case APP ->
            MelsarenNavigationDecision.allow(
                MelsarenNavigationAction.LOAD_APP, "navigation.app_asset", resolved);
        case ASSET ->
            MelsarenNavigationDecision.allow(
                MelsarenNavigationAction.LOAD_ASSET, "navigation.static_asset", resolved);
        case BRIDGE ->
            MelsarenNavigationDecision.allow(
                MelsarenNavigationAction.DISPATCH_BRIDGE, "navigation.bridge_call", resolved);
      };
    } catch (RuntimeException ex) {
      return MelsarenNavigationDecision.block("navigation.melsaren_blocked:" + safeMessage(ex));
    }
  }

  private MelsarenNavigationDecision decideFileNavigation(URI uri) {
    String raw = uri.toString();
    if (settings.androidAssetFileLoadingAllowed()
        && (raw.startsWith("file:///android_asset/") || raw.startsWith("file:///android_res/"))
        && !hasParentSegment(uri.getPath())) {
      return MelsarenNavigationDecision.allow(
          MelsarenNavigationAction.LOAD_ANDROID_ASSET, "navigation.android_asset");
    }
    return MelsarenNavigationDecision.block("navigation.file_blocked");
  }

  private MelsarenNavigationDecision decideHttpNavigation(URI uri) {
    String origin = origin(uri);
    // HTTP(S) is considered only when debugging is enabled and network loads are unblocked, as
    // withDeveloperMode(true) produces; the packaged profile therefore blocks every HTTP(S) URI
    // before the allowlist is read.
    if (!settings.webContentsDebuggingEnabled() || settings.networkLoadsBlocked()) {
      return MelsarenNavigationDecision.block("navigation.network_blocked");
    }
    if (allowedDevelopmentOrigins.contains(origin)) {
      return MelsarenNavigationDecision.allow(
          MelsarenNavigationAction.LOAD_DEVELOPMENT_ORIGIN, "navigation.development_origin");
    }
    return MelsarenNavigationDecision.block("navigation.origin_blocked:" + origin);
  }

  static boolean hasParentSegment(String decodedPath) {
    // The -1 limit keeps trailing empty segments; only an exact .. segment counts, so /a/../b
    // returns true while /a/..b returns false.
    for (String segment : decodedPath.split("/", -1)) {
      if (segment.equals("..")) {
        return true;
      }
    }
    return false;
  }

  private static boolean isAboutBlank(URI uri) {
    return "about:blank".equals(uri.toString().toLowerCase(Locale.ROOT));
  }

  private static Set<String> normalizeOrigins(Collection<String> origins) {
    Set<String> normalized = new TreeSet<>();
    if (origins == null) {
      return normalized;
    }
    for (String origin : origins) {
      if (origin != null && !origin.isBlank()) {
        normalized.add(origin(URI.create(origin.trim())));
      }
    }
    return normalized;
  }

  private static String origin(URI uri) {
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    int port = uri.getPort();
    return scheme + "://" + host + (port >= 0 ? ":" + port : "");
  }

  private static String safeMessage(RuntimeException ex) {
    String message = ex.getMessage();
    // A null or blank message falls back to the exception's simple class name; line breaks are
    // replaced with spaces so the block reason stays on one line.
    if (message == null || message.isBlank()) {
      return ex.getClass().getSimpleName();
    }
    return message.replace('\n', ' ').replace('\r', ' ');
  }
}
