package io.melsaren.runtime.bridge;

import io.melsaren.runtime.json.Json;
import io.melsaren.runtime.tps.MelsarenTps;

import java.util.UUID;

/**
 * One call from an app into a runtime bridge module, e.g. module storage.local with action set and
 * its arguments as a JSON object. The app id may be null; handlers compare it with their own.
 */
public record BridgeRequest(String id, String appId, String module, String action, String argsJson, String tps) {
    public BridgeRequest {
        // A blank id gets "bridge_" plus a UUID without hyphens, and a blank tps a fresh stamp.
        id = id == null || id.isBlank() ? "bridge_" + UUID.randomUUID().toString().replace("-", "") : id.trim();
        module = module == null ? "" : module.trim();
        action = action == null ? "" : action.trim();
        argsJson = argsJson == null || argsJson.isBlank() ? "{}" : argsJson.trim();
        tps = MelsarenTps.resolve(tps);
    }

    /**
     * Reads {"id","module","action","args":{...},"tps"}; module and action are required and args
     * defaults to {}. The app id comes from the caller, never from the JSON. Bad JSON or a missing
     * field throws IllegalArgumentException.
     */
    public static BridgeRequest fromJson(String appId, String json) {
        String normalized = Json.requireObject(json, "Bridge request");
        String args = Json.objectField(normalized, "args");
        return new BridgeRequest(
                Json.string(normalized, "id"),
                appId,
                required(normalized, "module"),
                required(normalized, "action"),
                args.isBlank() ? "{}" : args,
                Json.string(normalized, "tps")
        );
    }

    private static String required(String json, String key) {
        String value = Json.string(json, key);
        if (value.isBlank()) {
            throw new IllegalArgumentException("Bridge request is missing required string field: " + key);
        }
        return value;
    }
}
