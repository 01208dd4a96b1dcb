/*
 * Content rules for the WebView in two modes: packaged apps allow inline styles but not inline
 * scripts and have no network origins, while developer preview allows both inline kinds plus a set
 * of development origins. The same configuration drives two outputs, a CSP meta string and a
 * per-request allow or block decision. Origins are reduced to scheme, host and port and kept in a
 * sorted set, so the meta string lists them in a stable order. decide dispatches on the lowercased
 * scheme, and each decision carries a reason code for logging.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.app.MelsarenResolvedUrl;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public final class MelsarenContentSecurityRules {
    private final boolean inlineScriptsAllowed;
    private final boolean inlineStylesAllowed;
    private final Set<String> allowedDevelopmentOrigins;

    private MelsarenContentSecurityRules(boolean inlineScriptsAllowed, boolean inlineStylesAllowed,
            Collection<String> allowedDevelopmentOrigins) {
        this.inlineScriptsAllowed = inlineScriptsAllowed;
        this.inlineStylesAllowed = inlineStylesAllowed;
        this.allowedDevelopmentOrigins = normalizeOrigins(allowedDevelopmentOrigins);
    }

    public static MelsarenContentSecurityRules packagedApp() {
        return new MelsarenContentSecurityRules(false, true, Set.of());
    }

    public static MelsarenContentSecurityRules developerPreview(Collection<String> allowedOrigins) {
        return new MelsarenContentSecurityRules(true, true, allowedOrigins);
    }

    public boolean inlineScriptsAllowed() {
        return inlineScriptsAllowed;
    }

    public boolean inlineStylesAllowed() {
        return inlineStylesAllowed;
    }

    public Set<String> allowedDevelopmentOrigins() {
        // Returns a copy so callers cannot change the origins the rules enforce.
        return Set.copyOf(allowedDevelopmentOrigins);
    }

    public String metaPolicy() {
        String development = allowedDevelopmentOrigins.isEmpty() ? "" : " " + origins();
        String script = inlineScriptsAllowed
                ? "script-src 'self' 'unsafe-inline' melsaren: file:" + development
                : "script-src 'self' melsaren: file:" + development;
        String style = inlineStylesAllowed
                ? "style-src 'self' 'unsafe-inline' melsaren: file:" + development
                : "style-src 'self' melsaren: file:" + development;
        // connect-src lists only the development origins, and with none it is 'none'.
        String connect = allowedDevelopmentOrigins.isEmpty()
                ? "connect-src 'none'"
                : "connect-src " + origins();
        return String.join("; ",
                "default-src 'none'",
                "base-uri 'none'",
                "object-src 'none'",
                "frame-ancestors 'none'",
                "form-action 'none'",
                script,
                style,
                "img-src 'self' melsaren: file: data:" + development,
                "font-src 'self' melsaren: file: data:" + development,
                "media-src 'self' melsaren: file:" + development,
                connect);
    }

    /**
     * A relative URI has no scheme and is blocked before dispatch, as is a missing kind.
     */
    public MelsarenCspDecision decide(MelsarenCspResourceKind kind, URI uri, MelsarenAppSession session) {
        if (kind == null) {
            return MelsarenCspDecision.block("csp.kind_required");
        }
        if (uri == null || uri.getScheme() == null) {
            return MelsarenCspDecision.block("csp.url_invalid");
        }

        // Lowercasing makes "HTTPS" and "https" take the same branch.
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return switch (scheme) {
            case "melsaren" -> decideMelsaren(kind, uri, session);
            case "file" -> decideFile(kind, uri);
            case "data" -> decideData(kind);
            case "http", "https" -> decideHttp(kind, uri);
            // Only an exact "about:blank" loaded as DOCUMENT passes, so "about:blank#x" or an
            // about:blank image is blocked.
            case "about" -> kind == MelsarenCspResourceKind.DOCUMENT && "about:blank".equals(uri.toString())
                    ? MelsarenCspDecision.allow("csp.about_blank")
                    : MelsarenCspDecision.block("csp.about_blocked");
            // The scheme is appended to the reason, for example "csp.scheme_blocked:javascript".
            default -> MelsarenCspDecision.block("csp.scheme_blocked:" + scheme);
        };
    }

    /**
     * The session does the URL resolution, and any RuntimeException it throws becomes a block
     * rather than escaping. Bridge URLs pass only as CONNECT, and every other resolved URL is
     * treated as a packaged resource.
     */
    private MelsarenCspDecision decideMelsaren(MelsarenCspResourceKind kind, URI uri, MelsarenAppSession session) {
        if (session == null) {
            return MelsarenCspDecision.block("csp.session_required");
        }
        try {
            MelsarenResolvedUrl resolved = session.resolve(uri);
            if (resolved.kind() == MelsarenResolvedUrl.Kind.BRIDGE) {
                return kind == MelsarenCspResourceKind.CONNECT
                        ? MelsarenCspDecision.allow("csp.bridge_connect")
                        : MelsarenCspDecision.block("csp.bridge_resource_blocked");
            }
            return MelsarenCspDecision.allow("csp.packaged_resource");
        } catch (RuntimeException ex) {
            return MelsarenCspDecision.block("csp.melsaren_blocked");
        }
    }

    private MelsarenCspDecision decideFile(MelsarenCspResourceKind kind, URI uri) {
        String raw = uri.toString();
        // A prefix check on the raw string, with no parent segment in the decoded path, as for
        // navigation. Other file paths are blocked, and asset files are never allowed as CONNECT.
        boolean androidAsset = (raw.startsWith("file:///android_asset/") || raw.startsWith("file:///android_res/"))
                && !MelsarenWebViewPolicy.hasParentSegment(uri.getPath());
        if (!androidAsset || kind == MelsarenCspResourceKind.CONNECT) {
            return MelsarenCspDecision.block("csp.file_blocked");
        }
        return MelsarenCspDecision.allow("csp.android_asset");
    }

    /**
     * Only images and fonts may be data URLs, the same kinds whose meta directives list data:.
     */
    private MelsarenCspDecision decideData(MelsarenCspResourceKind kind) {
        return switch (kind) {
            case IMAGE, FONT -> MelsarenCspDecision.allow("csp.data_resource");
            default -> MelsarenCspDecision.block("csp.data_blocked");
        };
    }

    private MelsarenCspDecision decideHttp(MelsarenCspResourceKind kind, URI uri) {
        String origin = origin(uri);
        if (allowedDevelopmentOrigins.contains(origin) && kind != MelsarenCspResourceKind.DOCUMENT) {
            return MelsarenCspDecision.allow("csp.development_origin");
        }
        if (allowedDevelopmentOrigins.contains(origin) && kind == MelsarenCspResourceKind.DOCUMENT) {
            return MelsarenCspDecision.allow("csp.development_document");
        }
        return MelsarenCspDecision.block("csp.origin_blocked:" + origin);
    }

    private String origins() {
        return String.join(" ", allowedDevelopmentOrigins);
    }

    private static Set<String> normalizeOrigins(Collection<String> origins) {
        Set<String> normalized = new TreeSet<>();
        if (origins == null) {
            return normalized;
        }
        for (String origin : origins) {
            if (origin == null || origin.isBlank()) {
                continue;
            }
            normalized.add(origin(URI.create(origin.trim())));
        }
        return normalized;
    }

    private static String origin(URI uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        return scheme + "://" + host + (port >= 0 ? ":" + port : "");
    }
}
