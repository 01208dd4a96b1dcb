/*
 * Builds key-value storage calls for any plugin by adding ".get", ".set" and so on to the plugin
 * name, and sends each key in a payload map.
 */
package io.melsaren.plugins.nativebridge;

import java.util.List;
import java.util.Map;

final class NativeKeyValueStorage {
    private NativeKeyValueStorage() {
    }

    static NativePromise<String> get(String plugin, String key) {
        return NativeBridge.call(plugin + ".get", keyPayload(key), String.class);
    }

    static NativePromise<Void> set(String plugin, String key, String value) {
        // Map.of rejects null values, so a null value is sent as "". The call is typed Void, so
        // the runtime must answer with a null result for it to count as success.
        return NativeBridge.call(
                plugin + ".set",
                NativeRequest.payload(Map.of("key", requireKey(key), "value", value == null ? "" : value)),
                Void.class);
    }

    static NativePromise<Boolean> has(String plugin, String key) {
        return NativeBridge.call(plugin + ".has", keyPayload(key), Boolean.class);
    }

    static NativePromise<Void> remove(String plugin, String key) {
        return NativeBridge.call(plugin + ".remove", keyPayload(key), Void.class);
    }

    static NativePromise<Void> clear(String plugin) {
        return NativeBridge.call(plugin + ".clear", Void.class);
    }

    /**
     * The raw List type leaves the element type unchecked, so callers must inspect each entry.
     */
    static NativePromise<List> keys(String plugin) {
        return NativeBridge.call(plugin + ".keys", List.class);
    }

    private static NativeRequest keyPayload(String key) {
        return NativeRequest.payload(Map.of("key", requireKey(key)));
    }

    /**
     * Throws at once on the calling thread instead of returning a failed promise, so a blank key
     * never reaches the runtime.
     */
    private static String requireKey(String key) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("Storage key is required");
        }
        return key;
    }
}
