package io.melsaren.runtime.offline;

import io.melsaren.runtime.json.Json;

import java.util.List;

/**
 * JSON helpers of the offline package, delegating to the shared Json class. Failures are
 * IllegalArgumentException, which the queue and report already handle.
 */
final class MelsarenOfflineJson {
    private MelsarenOfflineJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    /** The object compacted to one line, or IllegalArgumentException naming the label. */
    static String requireJsonObject(String json, String label) {
        return Json.requireObject(json, label);
    }

    /** A top-level string field; absent or non-string fields are an error. */
    static String requiredString(String json, String key) {
        if (Json.parseObject(json).get(key) instanceof String value) {
            return value;
        }
        throw new IllegalArgumentException("Missing JSON string field: " + key);
    }

    /** A top-level string field, or "" when the text or the key is missing. */
    static String string(String json, String key) {
        return Json.string(json, key);
    }

    static int intValue(String json, String key, int fallback) {
        return Json.integer(json, key, fallback);
    }

    static boolean bool(String json, String key, boolean fallback) {
        return Json.bool(json, key, fallback);
    }

    /** A top-level array field as raw JSON text, or "" when absent. */
    static String arrayField(String json, String key) {
        return Json.arrayField(json, key);
    }

    /** Each object of an array text as JSON text; a blank text gives an empty list. */
    static List<String> objectArray(String arrayJson) {
        return Json.objectArray(arrayJson);
    }
}
