/*
 * Holds the result of one AXIS request, either success with a JSON result or failure with a code
 * and message. The factories fill in defaults, and toJson renders the response as a single line of
 * JSON.
 */
package io.melsaren.runtime.axis;

public record AxisResponse(
        String id,
        boolean ok,
        String intent,
        String resultJson,
        String errorCode,
        String message
) {
    public static AxisResponse ok(String id, String intent, String resultJson) {
        return new AxisResponse(id, true, intent, resultJson == null || resultJson.isBlank() ? "{}" : resultJson, "", "");
    }

    public static AxisResponse error(String id, String intent, String code, String message) {
        // A blank code becomes axis.error and a null message becomes "", so toJson never formats
        // null into the error object.
        return new AxisResponse(id, false, intent, "{}", code == null || code.isBlank() ? "axis.error" : code, message == null ? "" : message);
    }

    public String toJson() {
        if (ok) {
            // resultJson is inserted unescaped as the "result" value, so it must be valid JSON.
            // The id and intent are escaped.
            return ("{\"id\":\"%s\",\"ok\":true,\"intent\":\"%s\",\"result\":%s}\n")
                    .formatted(AxisJson.escape(id), AxisJson.escape(intent), resultJson).trim();
        }
        return ("{\"id\":\"%s\",\"ok\":false,\"intent\":\"%s\",\"error\":{\"code\":\"%s\",\"message\":\"%s\"}}\n")
                .formatted(AxisJson.escape(id), AxisJson.escape(intent), AxisJson.escape(errorCode), AxisJson.escape(message)).trim();
    }
}
