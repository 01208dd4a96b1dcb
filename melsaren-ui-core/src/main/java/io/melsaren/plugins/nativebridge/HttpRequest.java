/*
 * Describes an HTTP request immutably, built fluently: every setter returns a new instance through
 * the full constructor, which validates and normalizes all fields again. The method is trimmed and
 * upper-cased, the URL must be absolute http or https, headers are copied, negative timeouts
 * become zero and blank certificate pins are dropped. payload turns the result into the map sent
 * over the native bridge, leaving out body, timeout and pins when unset.
 */
package io.melsaren.plugins.nativebridge;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HttpRequest {
    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final String body;
    private final long timeoutMillis;
    private final List<String> certificatePins;

    private HttpRequest(String method, String url, Map<String, String> headers, String body, long timeoutMillis) {
        this(method, url, headers, body, timeoutMillis, List.of());
    }

    private HttpRequest(
            String method,
            String url,
            Map<String, String> headers,
            String body,
            long timeoutMillis,
            List<String> certificatePins
    ) {
        this.method = requireMethod(method);
        this.url = requireUrl(url);
        // Map.copyOf makes headers unmodifiable and rejects null keys or values, which header and
        // headers avoid by removing on null; it also does not keep the insertion order the
        // builders use.
        this.headers = headers == null ? Map.of() : Map.copyOf(headers);
        this.body = body;
        // A negative timeout is clamped to 0, which payload treats as unset.
        this.timeoutMillis = Math.max(0L, timeoutMillis);
        // Null and blank pins are dropped and the rest trimmed, so a pin added through
        // certificatePin is stored trimmed.
        this.certificatePins = certificatePins == null
                ? List.of()
                : certificatePins.stream()
                .filter(pin -> pin != null && !pin.isBlank())
                .map(String::trim)
                .toList();
    }

    public static HttpRequest request(String method, String url) {
        // Starts with no headers, no body and timeout 0.
        return new HttpRequest(method, url, Map.of(), null, 0L);
    }

    public static HttpRequest get(String url) {
        return request(HttpMethod.GET, url);
    }

    public static HttpRequest post(String url, String body) {
        return request(HttpMethod.POST, url).body(body);
    }

    public static HttpRequest put(String url, String body) {
        return request(HttpMethod.PUT, url).body(body);
    }

    public static HttpRequest patch(String url, String body) {
        return request(HttpMethod.PATCH, url).body(body);
    }

    public static HttpRequest delete(String url) {
        return request(HttpMethod.DELETE, url);
    }

    public static HttpRequest request(HttpMethod method, String url) {
        // A null method becomes an empty string so requireMethod rejects it with the usual
        // message.
        return request(method == null ? "" : method.name(), url);
    }

    public String method() {
        return method;
    }

    public String url() {
        return url;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public String body() {
        return body;
    }

    public long timeoutMillis() {
        return timeoutMillis;
    }

    public List<String> certificatePins() {
        return certificatePins;
    }

    public HttpRequest header(String name, String value) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("HTTP header name is required");
        var next = new LinkedHashMap<>(headers);
        // A null value removes the header; names are matched exactly, so differently cased names
        // are separate entries.
        if (value == null) next.remove(name);
        else next.put(name, value);
        return new HttpRequest(method, url, next, body, timeoutMillis, certificatePins);
    }

    public HttpRequest headers(Map<String, String> nextHeaders) {
        // Null or empty input returns this unchanged; blank names inside the map are skipped
        // silently, unlike header, which throws.
        if (nextHeaders == null || nextHeaders.isEmpty()) return this;
        var next = new LinkedHashMap<>(headers);
        nextHeaders.forEach((name, value) -> {
            if (name == null || name.isBlank()) return;
            if (value == null) next.remove(name);
            else next.put(name, value);
        });
        return new HttpRequest(method, url, next, body, timeoutMillis, certificatePins);
    }

    public HttpRequest accept(String value) {
        return header("Accept", value);
    }

    public HttpRequest acceptJson() {
        return accept("application/json");
    }

    public HttpRequest contentType(String value) {
        return header("Content-Type", value);
    }

    public HttpRequest bearerToken(String token) {
        // A null or blank token removes the Authorization header instead of sending an empty
        // Bearer value.
        if (token == null || token.isBlank()) return header("Authorization", null);
        return header("Authorization", "Bearer " + token.trim());
    }

    public HttpRequest basicAuth(String username, String password) {
        // Null parts count as empty, so basicAuth(null, null) encodes ":" and still sets the
        // header.
        String raw = (username == null ? "" : username) + ":" + (password == null ? "" : password);
        return header("Authorization", "Basic " + Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8)));
    }

    public HttpRequest body(String nextBody) {
        // The body is not validated; null clears it, and payload then leaves it out.
        return new HttpRequest(method, url, headers, nextBody, timeoutMillis, certificatePins);
    }

    public HttpRequest json(String json) {
        return contentType("application/json").body(json);
    }

    public HttpRequest queryParam(String name, Object value) {
        if (name == null || name.isBlank()) throw new IllegalArgumentException("HTTP query parameter name is required");
        String encodedName = encodeQueryComponent(name.trim());
        // A null value gives an empty value, producing "name=".
        String encodedValue = encodeQueryComponent(value == null ? "" : String.valueOf(value));
        // The parameter goes before any fragment, which is kept at the end
        int fragmentIndex = url.indexOf('#');
        String withoutFragment = fragmentIndex >= 0 ? url.substring(0, fragmentIndex) : url;
        String fragment = fragmentIndex >= 0 ? url.substring(fragmentIndex) : "";
        String separator = withoutFragment.contains("?") ? "&" : "?";
        return new HttpRequest(
                method,
                withoutFragment + separator + encodedName + "=" + encodedValue + fragment,
                headers,
                body,
                timeoutMillis,
                certificatePins
        );
    }

    public HttpRequest timeout(Duration duration) {
        // A null duration clears the timeout; a negative one becomes 0.
        if (duration == null) return timeoutMillis(0L);
        return timeoutMillis(Math.max(0L, duration.toMillis()));
    }

    public HttpRequest timeoutMillis(long nextTimeoutMillis) {
        return new HttpRequest(method, url, headers, body, nextTimeoutMillis, certificatePins);
    }

    public HttpRequest certificatePin(String pin) {
        // Only blank pins are rejected; existing pins are kept and duplicates are allowed.
        if (pin == null || pin.isBlank()) throw new IllegalArgumentException("HTTP certificate pin is required");
        List<String> next = new ArrayList<>(certificatePins);
        next.add(pin);
        return certificatePins(next);
    }

    public HttpRequest certificatePins(List<String> pins) {
        // Replaces the whole pin list; null clears it.
        return new HttpRequest(method, url, headers, body, timeoutMillis, pins);
    }

    public NativeRequest toNativeRequest() {
        return NativeRequest.payload(payload());
    }

    public Map<String, Object> payload() {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("method", method);
        payload.put("url", url);
        // headers is always present, possibly as an empty map.
        payload.put("headers", headers);
        if (body != null) payload.put("body", body);
        if (timeoutMillis > 0L) payload.put("timeoutMillis", timeoutMillis);
        if (!certificatePins.isEmpty()) payload.put("certificatePins", certificatePins);
        return payload;
    }

    private static String requireMethod(String method) {
        if (method == null || method.isBlank()) throw new IllegalArgumentException("HTTP method is required");
        // Example: " post " becomes "POST"; any non-blank token is accepted, not only HttpMethod
        // names.
        return method.trim().toUpperCase(Locale.ROOT);
    }

    private static String requireUrl(String url) {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("HTTP URL is required");
        String value = url.trim();
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                throw new IllegalArgumentException("HTTP URL must use absolute http:// or https://");
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("HTTP URL is invalid: " + value, e);
        }
        return value;
    }

    // URLEncoder produces form encoding; spaces are turned into %20 for use in a URL query
    private static String encodeQueryComponent(String value) {
        // A literal "+" is already %2B by then, so the replace only touches encoded spaces: "a
        // b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
