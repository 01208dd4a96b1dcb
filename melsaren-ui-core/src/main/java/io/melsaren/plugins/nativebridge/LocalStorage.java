/*
 * Provides key-value storage bound to the "local-storage" plugin name; every method delegates to
 * NativeKeyValueStorage with that name and returns its promise unchanged.
 */
package io.melsaren.plugins.nativebridge;

import java.util.List;

public final class LocalStorage {
    /**
     * Passed as the first argument of every NativeKeyValueStorage call.
     */
    private static final String PLUGIN = "local-storage";

    private LocalStorage() {}

    public static NativePromise<String> get(String key) {
        return NativeKeyValueStorage.get(PLUGIN, key);
    }

    public static NativePromise<Void> set(String key, String value) {
        return NativeKeyValueStorage.set(PLUGIN, key, value);
    }

    public static NativePromise<Boolean> has(String key) {
        return NativeKeyValueStorage.has(PLUGIN, key);
    }

    public static NativePromise<Void> remove(String key) {
        return NativeKeyValueStorage.remove(PLUGIN, key);
    }

    public static NativePromise<Void> clear() {
        return NativeKeyValueStorage.clear(PLUGIN);
    }

    /**
     * Raw List; element types come from the native reply.
     */
    public static NativePromise<List> keys() {
        return NativeKeyValueStorage.keys(PLUGIN);
    }
}
