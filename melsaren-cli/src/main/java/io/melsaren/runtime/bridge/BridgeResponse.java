package io.melsaren.runtime.bridge;

import io.melsaren.runtime.json.Json;

/**
 * Answer of a bridge handler. An ok response carries a JSON result ("{}" when blank); an error
 * carries a code and a message.
 */
public record BridgeResponse(
        String id,
        boolean ok,
        boolean pending,
        String resultJson,
        String errorCode,
        String message
) {
    public static BridgeResponse ok(String id, String resultJson) {
        return new BridgeResponse(id, true, false, resultJson == null || resultJson.isBlank() ? "{}" : resultJson, "", "");
    }

    public static BridgeResponse error(String id, String code, String message) {
        return new BridgeResponse(id, false, false, "{}", code == null || code.isBlank() ? "bridge.error" : code, message == null ? "" : message);
    }

    public String toJson() {
        String pendingField = pending ? ",\"pending\":true" : "";
        if (ok) {
            return "{\"id\":\"" + Json.escape(id) + "\",\"ok\":true" + pendingField + ",\"result\":" + resultJson + "}";
        }
        return "{\"id\":\"" + Json.escape(id) + "\",\"ok\":false" + pendingField
                + ",\"error\":{\"code\":\"" + Json.escape(errorCode) + "\",\"message\":\"" + Json.escape(message) + "\"}}";
    }
}
