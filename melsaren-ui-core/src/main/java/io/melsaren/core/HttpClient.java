/*
 * Wraps java.net.http to send GET and POST requests and return response bodies as strings; each
 * request has a 10-second timeout, and the client has a 10-second connect timeout.
 */
package io.melsaren.core;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Minimal HTTP client wrapping {@code java.net.http} with 10-second timeouts.
 */
public final class HttpClient {
    /**
     * Built once per instance and shared by every call made through it.
     */
    private final java.net.http.HttpClient delegate = java.net.http.HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    public String get(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(Objects.requireNonNull(url)))
            .timeout(Duration.ofSeconds(10)).GET().build();
        HttpResponse<String> res = delegate.send(req, HttpResponse.BodyHandlers.ofString());
        return res.body();
    }

    public String post(String url, String body, String contentType) throws IOException, InterruptedException {
        // A null content type becomes application/json, and a null body is sent as an empty
        // string.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10))
            .header("Content-Type", contentType == null ? "application/json" : contentType)
            .POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body))
            .build();
        HttpResponse<String> res = delegate.send(req, HttpResponse.BodyHandlers.ofString());
        return res.body();
    }

    public CompletableFuture<String> getAsync(String url) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(10)).GET().build();
        // Non-blocking; the future completes with the body, or completes exceptionally if the
        // request fails.
        return delegate.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(HttpResponse::body);
    }
}
