/*
 * Stand-in for the melsaren-mvc library, which is not part of this code base (see the module's
 * pom.xml): only what the `melsaren mvc demo` apps use.
 */
package io.melsaren.mvc;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request: its method, path, the query and form parameters together, and the cookies.
 */
public record MvcRequest(String method, String path, Map<String, String> params, Map<String, String> cookies) {

    /** The parameter's value, or "" when it is absent. */
    public String param(String name) {
        return params.getOrDefault(name, "");
    }

    /** The cookie's value, or "" when it is absent. */
    public String cookie(String name) {
        return cookies.getOrDefault(name, "");
    }

    static MvcRequest from(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        addForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            addForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        Map<String, String> cookies = new LinkedHashMap<>();
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String pair : cookieHeader.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return new MvcRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, cookies);
    }

    private static void addForm(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
