package io.melsaren.runtime.axis;

import io.melsaren.runtime.json.Json;

/**
 * AXIS request reading over the shared Json class. Lookups read top-level fields and never return
 * null; failures throw AxisRuntimeException with code axis.invalid_request.
 */
final class AxisJson {
    private AxisJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    static String string(String json, String key) {
        return Json.string(json, key);
    }

    static String requiredString(String json, String key) {
        String value = string(json, key);
        if (value.isBlank()) {
            throw new AxisRuntimeException("axis.invalid_request", "AXIS request is missing required string field: " + key);
        }
        return value;
    }

    static boolean bool(String json, String key, boolean fallback) {
        return Json.bool(json, key, fallback);
    }

    /** The object field as compact JSON, or "" when absent. */
    static String objectField(String json, String key) {
        return Json.objectField(json, key);
    }

    /** The object field as compact JSON, or "{}" when absent. */
    static String objectOrEmpty(String json, String key) {
        String value = objectField(json, key);
        return value.isBlank() ? "{}" : value;
    }

    /** The text as one compact JSON object line. */
    static String requireObject(String json, String label) {
        try {
            return Json.requireObject(json, label);
        } catch (IllegalArgumentException e) {
            throw new AxisRuntimeException("axis.invalid_request", e.getMessage(), e);
        }
    }
}
