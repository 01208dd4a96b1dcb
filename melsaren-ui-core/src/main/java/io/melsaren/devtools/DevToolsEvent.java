/*
 * Immutable event record whose compact constructor requires every reference field except payload
 * to be non-null. asMap lays the fields out in a fixed key order, and both the debug report and
 * toJson serialize that map through DevToolsJson.
 */
package io.melsaren.devtools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record DevToolsEvent(
        String id,
        String type,
        long timestamp,
        String appId,
        String sessionId,
        String source,
        Object payload
) {
    public DevToolsEvent {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(appId, "appId");
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(source, "source");
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("type", type);
        map.put("timestamp", timestamp);
        map.put("appId", appId);
        map.put("sessionId", sessionId);
        map.put("source", source);
        // A null payload is kept as a null entry rather than dropped.
        map.put("payload", payload);
        return map;
    }

    public String toJson(DevToolsConfig config) {
        return DevToolsJson.toJson(asMap(), config);
    }
}
