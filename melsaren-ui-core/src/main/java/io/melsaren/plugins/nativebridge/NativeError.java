/*
 * Carries a failure as a required, non-blank code plus a message, the plugin and action it came
 * from, and extra details. Missing text fields become empty strings and details become an
 * immutable copy.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Map;

public record NativeError(
        String code,
        String message,
        String plugin,
        String action,
        Map<String, Object> details
) {
    public NativeError {
        code = requireText(code, "code");
        message = message == null ? "" : message;
        plugin = plugin == null ? "" : plugin;
        action = action == null ? "" : action;
        // Map.copyOf also rejects null keys and null values, so such details fail here rather than
        // later.
        details = details == null ? Map.of() : Map.copyOf(details);
    }

    public static NativeError of(String code, String message, String plugin, String action) {
        return new NativeError(code, message, plugin, action, Map.of());
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
