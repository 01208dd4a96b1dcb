package io.melsaren.runtime.assistant;

import io.melsaren.runtime.json.Json;

/**
 * JSON helpers of the assistant package, delegating to the shared Json class.
 */
final class MelsarenAssistantJson {
    private MelsarenAssistantJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    /**
     * Returns the object compacted to one line, or throws IllegalArgumentException naming the
     * label when the text is not a single JSON object. Callers splice the result in raw.
     */
    static String requireObject(String json, String label) {
        return Json.requireObject(json, label);
    }
}
