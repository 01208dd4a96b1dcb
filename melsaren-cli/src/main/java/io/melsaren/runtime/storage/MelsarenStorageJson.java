package io.melsaren.runtime.storage;

import io.melsaren.runtime.json.Json;

import java.util.List;

/**
 * Storage JSON reading over the shared Json class. Lookups read top-level fields, so a nested
 * record's fields never stand in for the row's own; failures throw
 * MelsarenLocalDatabaseException with code storage.local.invalid_json.
 */
final class MelsarenStorageJson {
    private static final String INVALID = "storage.local.invalid_json";

    private MelsarenStorageJson() {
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
            throw new MelsarenLocalDatabaseException(INVALID, "Missing required string field: " + key);
        }
        return value;
    }

    /** The object field as compact JSON, or "" when absent. */
    static String objectField(String json, String key) {
        return Json.objectField(json, key);
    }

    static String requiredObject(String json, String key) {
        String value = objectField(json, key);
        if (value.isBlank()) {
            throw new MelsarenLocalDatabaseException(INVALID, "Missing required object field: " + key);
        }
        return value;
    }

    /**
     * The text as one compact JSON object, so it can be spliced into a single JSONL line.
     */
    static String requireJsonObject(String json, String label) {
        try {
            return Json.requireObject(json, label);
        } catch (IllegalArgumentException e) {
            throw new MelsarenLocalDatabaseException(INVALID, e.getMessage(), e);
        }
    }

    static boolean bool(String json, String key, boolean fallback) {
        return Json.bool(json, key, fallback);
    }

    static int integer(String json, String key, int fallback) {
        return Json.integer(json, key, fallback);
    }

    /** The array field as compact JSON, or "" when absent. */
    static String arrayField(String json, String key) {
        return Json.arrayField(json, key);
    }

    static List<String> objectArray(String arrayJson) {
        return Json.objectArray(arrayJson);
    }
}
