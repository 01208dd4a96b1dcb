package io.melsaren.plugins.nativebridge;

import java.util.Map;

/**
 * Result of http.request. Not java.net.http.HttpResponse: the native side performs the call.
 */
public record HttpResponse(int status, Map<String, String> headers, String body) {
    /**
     * Headers are copied immutably and a null body becomes "".
     */
    public HttpResponse {
        headers = headers == null ? Map.of() : Map.copyOf(headers);
        body = body == null ? "" : body;
    }
}
