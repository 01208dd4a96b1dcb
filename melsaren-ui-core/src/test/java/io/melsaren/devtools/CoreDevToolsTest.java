/*
 * Tests MelsarenDevTools from two sides. Its loopback WebSocket server sends each flushed batch of
 * events as one JSON text frame to clients with the matching token and refuses other clients with
 * 401. DevToolsJson masks sensitive names, samples large collections, summarizes exceptions and
 * caps payload size. The facade keeps its enabled state statically, so each test disables it
 * afterwards.
 */
package io.melsaren.devtools;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreDevToolsTest {

    record Login(String user, String token) {}

    @AfterEach
    void disableDevTools() {
        MelsarenDevTools.disable();
    }

    @Test
    void serveWebSocketStreamsEachBatchAsOneTextFrameToTokenHolders() throws Exception {
        // Port 0 lets the OS pick a free loopback port; the probe closes at the end of the try so
        // serveWebSocket can bind that number.
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        MelsarenDevTools.enable(DevToolsConfig.builder().build());
        // The second argument is the token a client must send as the token query parameter; the
        // refused connection at the end uses a different value.
        MelsarenDevTools.serveWebSocket(port, "local");
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // Parts of one text message are collected until last is true, so each queue entry is one
        // whole frame; request(1) asks for the next message, and without it the JDK WebSocket
        // delivers no more.
        WebSocket.Listener listener = new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    frames.add(text.toString());
                    text.setLength(0);
                }
                socket.request(1);
                return null;
            }
        };
        HttpClient http = HttpClient.newHttpClient();
        String base = "ws://127.0.0.1:" + port + "/devtools";
        WebSocket socket = http.newWebSocketBuilder()
                .buildAsync(URI.create(base + "?token=local"), listener).get(5, TimeUnit.SECONDS);

        MelsarenDevTools.emit("log.info", "app", Map.of("message", "hello"));
        MelsarenDevTools.emit("route.changed", "router", Map.of("path", "/notes"));
        // flush sends the buffered events, and both emits are expected in the single frame read
        // next.
        MelsarenDevTools.flush();

        // poll gives null when no frame arrives within 5 seconds, which then fails the test at
        // startsWith.
        String frame = frames.poll(5, TimeUnit.SECONDS);
        assertTrue(frame.startsWith("{\"type\":\"melsaren.devtools.batch\",\"events\":[{\"id\":"), frame);
        assertTrue(frame.contains("\"payload\":{\"message\":\"hello\"}"), frame);
        assertTrue(frame.contains("\"payload\":{\"path\":\"/notes\"}"), frame);
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);

        // A refused handshake completes the future exceptionally, so get wraps the
        // WebSocketHandshakeException, whose response carries the 401 status.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> http.newWebSocketBuilder()
                .buildAsync(URI.create(base + "?token=wrong"), listener).get(5, TimeUnit.SECONDS));
        assertEquals(401, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());
    }

    @Test
    void sanitizePayloadMasksSamplesAndCapsPayloads() {
        DevToolsConfig config = DevToolsConfig.builder().collectionSampleSize(3).build();
        // Masking goes by key or record component name: X-Api-Key and token become "***", while
        // Accept and user keep their values.
        Map<?, ?> clean = (Map<?, ?>) DevToolsJson.sanitizePayload(Map.of(
                "login", new Login("ada", "t0k"),
                "headers", Map.of("X-Api-Key", "k", "Accept", "json")), config);
        assertEquals(Map.of("user", "ada", "token", "***"), clean.get("login"));
        assertEquals(Map.of("X-Api-Key", "***", "Accept", "json"), clean.get("headers"));

        List<Integer> big = List.of(1, 2, 3, 4, 5);
        // Five elements over a sample size of 3 give size 5 with the first three as the sample;
        // captureLargeObjects returns the list unchanged.
        assertEquals(Map.of("size", 5, "sample", List.of(1, 2, 3)), DevToolsJson.sanitizePayload(big, config));
        assertEquals(big, DevToolsJson.sanitizePayload(big, config.toBuilder().captureLargeObjects(true).build()));
        assertEquals(Map.of("password", "hunter2"), DevToolsJson.sanitizePayload(Map.of("password", "hunter2"),
                config.toBuilder().maskSensitiveData(false).build()));

        Map<?, ?> error = (Map<?, ?>) DevToolsJson.sanitizePayload(new IllegalStateException("boom"), config);
        assertEquals("java.lang.IllegalStateException", error.get("type"));
        assertEquals("boom", error.get("message"));
        assertFalse(error.containsKey("stack"));
        Map<?, ?> withStack = (Map<?, ?>) DevToolsJson.sanitizePayload(new IllegalStateException("boom"),
                config.toBuilder().captureStackTraces(true).build());
        assertFalse(((List<?>) withStack.get("stack")).isEmpty());

        DevToolsConfig small = config.toBuilder().maxPayloadBytes(100).build();
        // Worked size: {"text":" is 9 characters, then 200 x and "} make 211 bytes, over the cap
        // of 100. The result is therefore truncated, with bytes 211 and a 50-character preview
        // made of the 9-character prefix plus 41 x.
        Map<?, ?> capped = (Map<?, ?>) DevToolsJson.sanitizePayload(Map.of("text", String.join("", Collections.nCopies(200, "x"))), small);
        assertEquals(true, capped.get("truncated"));
        assertEquals(211, capped.get("bytes"));
        assertEquals("{\"text\":\"" + "x".repeat(41), capped.get("preview"));
        // The enum is written as its name in quotes; Arrays.asList is used because List.of rejects
        // the null element.
        assertEquals("{\"a\":[1,\"q\\\"\",null,\"NEW\"]}",
                DevToolsJson.toJson(Map.of("a", Arrays.asList(1, "q\"", null, Thread.State.NEW)), config));
    }
}
