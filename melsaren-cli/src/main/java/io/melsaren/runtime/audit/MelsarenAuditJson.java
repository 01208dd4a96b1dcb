package io.melsaren.runtime.audit;

import io.melsaren.runtime.json.Json;

/**
 * Bridge argument reading for the audit bridges over the shared Json class. Results are never
 * null.
 */
final class MelsarenAuditJson {
    private MelsarenAuditJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    static String string(String json, String key) {
        return Json.string(json, key);
    }

    /** The first key's value, or the second key's when the first is blank. */
    static String firstString(String json, String firstKey, String secondKey) {
        String value = string(json, firstKey);
        return value.isBlank() ? string(json, secondKey) : value;
    }
}
