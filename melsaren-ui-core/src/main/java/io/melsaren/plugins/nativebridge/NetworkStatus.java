/*
 * Holds the network state with normalized type strings and converts native results of several
 * shapes into that form. fromNative decides by result type, and fromMap accepts several key
 * spellings for each field.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Locale;
import java.util.Map;

public record NetworkStatus(
        boolean online,
        String type,
        String effectiveType,
        boolean metered
) {
    public NetworkStatus {
        // A blank type falls back to "online" or "offline", and any value is trimmed and
        // lowercased, so " WiFi " becomes "wifi" and wifi() returns true.
        type = normalize(type, online ? "online" : "offline");
        effectiveType = normalize(effectiveType, "");
    }

    public boolean offline() {
        return !online;
    }

    public boolean cellular() {
        return "cellular".equals(type);
    }

    public boolean wifi() {
        return "wifi".equals(type);
    }

    static NetworkStatus fromNative(NativeResponse<?> response) {
        // Errors, null responses and unrecognized result types all fall back to the same offline
        // status instead of throwing.
        if (response == null || response.error() != null) {
            return new NetworkStatus(false, "offline", "", false);
        }
        Object result = response.result();
        if (result instanceof NetworkStatus status) {
            return status;
        }
        if (result instanceof Map<?, ?> map) {
            return fromMap(map);
        }
        if (result instanceof Boolean online) {
            return new NetworkStatus(online, online ? "online" : "offline", "", false);
        }
        return new NetworkStatus(false, "offline", "", false);
    }

    static NetworkStatus fromMap(Map<?, ?> map) {
        // The first alias that is present wins even when its value is null. For {"online": null,
        // "connected": false}, "connected" is never read and online falls back to true. With no
        // matching key, the status is assumed online.
        boolean online = bool(first(map, "online", "connected", "isOnline"), true);
        return new NetworkStatus(
                online,
                string(first(map, "type", "connectionType"), online ? "online" : "offline"),
                string(first(map, "effectiveType", "effective"), ""),
                bool(first(map, "metered", "isMetered"), false));
    }

    private static Object first(Map<?, ?> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    private static boolean bool(Object value, boolean fallback) {
        if (value instanceof Boolean bool) {
            return bool;
        }
        if (value == null) {
            return fallback;
        }
        // Values that are not Boolean are parsed from their text with case ignored, so "TRUE" is
        // true and "yes" or 1 is false.
        return Boolean.parseBoolean(String.valueOf(value));
    }

    private static String string(Object value, String fallback) {
        return value == null ? fallback : String.valueOf(value);
    }

    private static String normalize(String value, String fallback) {
        String resolved = value == null || value.isBlank() ? fallback : value;
        return resolved == null ? "" : resolved.trim().toLowerCase(Locale.ROOT);
    }
}
