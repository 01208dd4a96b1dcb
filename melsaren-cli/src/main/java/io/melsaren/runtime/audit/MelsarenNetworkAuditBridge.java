/*
 * Validates the URL and method of a requested network call and logs it as network.call.made. It
 * then echoes the method and URL back, marked audited and not performed. The checks run in order:
 * the URL must be present, then it must be http or https with a host, then the method must be
 * valid.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class MelsarenNetworkAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenNetworkAuditBridge(OpenLogWriter openLogs) {
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        // Takes the first of the "url" or "uri" arguments.
        String url = MelsarenAuditJson.firstString(request.argsJson(), "url", "uri");
        if (url.isBlank()) {
            return BridgeResponse.error(request.id(), "network.url_required", "Network bridge requires a URL.");
        }
        if (!isSupportedUrl(url)) {
            return BridgeResponse.error(request.id(), "network.url_invalid", "Network bridge URL must be http or https.");
        }
        // The method is uppercased before the default and the check, so "post" becomes "POST" and
        // a blank method becomes GET.
        String method = MelsarenAuditJson.string(request.argsJson(), "method").toUpperCase(Locale.ROOT);
        if (method.isBlank()) {
            method = "GET";
        }
        // The method must be 1 to 16 ASCII letters, so "GET-X" or a 17-letter word is rejected.
        if (!method.matches("[A-Z]{1,16}")) {
            return BridgeResponse.error(request.id(), "network.method_invalid", "Network bridge method is invalid.");
        }
        openLogs.append(OpenLogEvent.create(
            "network.call.made",
            request.appId(),
            "network",
            request.tps(),
            "",
            "audited",
            OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "url", url,
                "method", method
            )
        ));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"method\":\""
            + MelsarenAuditJson.escape(method) + "\",\"url\":\"" + MelsarenAuditJson.escape(url) + "\"}");
    }

    private static boolean isSupportedUrl(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // The scheme check ignores case. A host is required, so an opaque form such as
            // "http:foo", whose host is null, fails. A string that cannot be parsed as a URI lands
            // in the catch and also fails.
            return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
