package io.melsaren.devtools;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Transport that turns each DevTools event batch into a JavaScript snippet
 * calling {@code window.postMessage} and hands it to a script sink.
 */
public final class PostMessageDevToolsTransport implements DevToolsTransport {
    private final Consumer<String> scriptSink;

    public PostMessageDevToolsTransport(Consumer<String> scriptSink) {
        this.scriptSink = Objects.requireNonNull(scriptSink, "scriptSink");
    }

    @Override
    public void sendBatch(List<DevToolsEvent> events, DevToolsConfig config) {
        scriptSink.accept(scriptFor(events, config));
    }

    /**
     * The JSON is inlined as the first argument, producing
     * {"type":"melsaren.devtools.batch","events":[...]}. Delivery is limited to the page's own
     * origin.
     */
    public static String scriptFor(List<DevToolsEvent> events, DevToolsConfig config) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "melsaren.devtools.batch");
        message.put("events", events.stream().map(DevToolsEvent::asMap).toList());
        String json = DevToolsJson.toJson(message, config);
        return "window.postMessage(" + json + ", window.location.origin);";
    }
}
