/*
 * Stand-in for the melsaren-mvc library, which is not part of this code base (see the module's
 * pom.xml): only what the `melsaren mvc demo` apps use.
 */
package io.melsaren.mvc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP server on the JDK's HttpServer that sends each GET or POST of an exact path to its
 * handler. Other paths get 404; a handler that throws gives 500.
 */
public final class MvcServer {
    private final HttpServer server;
    private final Map<String, MvcHandler> routes = new LinkedHashMap<>();

    private MvcServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::serve);
    }

    /** A server on the port (0 picks a free one); it answers once started. */
    public static MvcServer create(int port) throws IOException {
        return new MvcServer(HttpServer.create(new InetSocketAddress(port), 0));
    }

    public MvcServer get(String path, MvcHandler handler) {
        routes.put("GET " + path, handler);
        return this;
    }

    public MvcServer post(String path, MvcHandler handler) {
        routes.put("POST " + path, handler);
        return this;
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        MvcResponse response;
        try {
            MvcRequest request = MvcRequest.from(exchange);
            MvcHandler handler = routes.get(request.method() + " " + request.path());
            response = handler == null
                    ? MvcResponse.text(404, "Not found: " + request.method() + " " + request.path())
                    : handler.handle(request);
        } catch (RuntimeException e) {
            response = MvcResponse.text(500, "Server error: " + e.getMessage());
        }
        byte[] body = response.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType());
        response.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(response.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
