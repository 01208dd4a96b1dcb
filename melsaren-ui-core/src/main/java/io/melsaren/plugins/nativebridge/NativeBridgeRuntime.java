/*
 * Defines the contract a runtime must meet to serve the bridge: typed calls, event watches,
 * capability lookup, and checking or requesting permissions.
 */
package io.melsaren.plugins.nativebridge;

public interface NativeBridgeRuntime {
    <T> NativePromise<T> call(String action, NativeRequest request, Class<T> resultType);

    WatchHandle watch(String action, NativeRequest request, NativeEventHandler handler);

    PluginCapability capability(String plugin);

    PermissionStatus check(Permission permission);

    NativePromise<PermissionStatus> request(Permission permission);
}
