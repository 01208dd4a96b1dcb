package io.melsaren.runtime.packages;

import io.melsaren.runtime.json.Json;

import java.util.List;

/**
 * Package metadata reading over the shared Json class. Strings are read as the first field of that
 * name anywhere in the document (so a manifest's nested author.softId counts), trimmed.
 */
final class JvlJson {
    private JvlJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    /** First match anywhere, trimmed; "" when absent or when the text is no valid JSON. */
    static String string(String json, String key) {
        return Json.firstString(json, key, "").trim();
    }

    static String requiredString(String json, String key, String source) {
        String value = string(json, key);
        if (value.isBlank()) {
            throw new JvlPackageException(source + " is missing required string field: " + key);
        }
        return value;
    }

    static List<String> stringArray(String json, String key) {
        return Json.stringArray(json, key);
    }
}
