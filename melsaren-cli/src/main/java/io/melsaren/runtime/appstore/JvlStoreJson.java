package io.melsaren.runtime.appstore;

import io.melsaren.runtime.json.Json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Store ledger and package metadata reading over the shared Json class. Lookups read top-level
 * fields; a missing required field throws JvlStoreException.
 */
final class JvlStoreJson {
    private JvlStoreJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    static String string(String json, String key) {
        return Json.string(json, key).trim();
    }

    static String requiredString(String json, String key, String source) {
        String value = string(json, key);
        if (value.isBlank()) {
            throw new JvlStoreException(source + " is missing required string field: " + key);
        }
        return value;
    }

    static List<String> stringArray(String json, String key) {
        return Json.stringArray(json, key);
    }

    /** ["a","b"] with escaped items; [] for none. */
    static String stringArrayJson(Collection<String> values) {
        return Json.stringArrayJson(values == null ? List.of() : new ArrayList<>(values));
    }
}
