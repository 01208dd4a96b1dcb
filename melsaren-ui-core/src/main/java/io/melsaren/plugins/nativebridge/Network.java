/*
 * Exposes the network plugin as a one-shot status query and as a stream of status changes
 * converted to NetworkStatus.
 */
package io.melsaren.plugins.nativebridge;

import java.util.function.Consumer;

public final class Network {
    private Network() {
    }

    public static NativePromise<NetworkStatus> status() {
        return NativeBridge.call("network.status", NetworkStatus.class);
    }

    public static WatchHandle watch(Consumer<NetworkStatus> handler) {
        if (handler == null) {
            throw new IllegalArgumentException("Network status handler is required");
        }
        // Every event, including an error, goes through fromNative. An error therefore reaches the
        // handler as an offline status rather than as an error.
        return NativeBridge.watch("network.watch", response ->
                handler.accept(NetworkStatus.fromNative(response)));
    }
}
