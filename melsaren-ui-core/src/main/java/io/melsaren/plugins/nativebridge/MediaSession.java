/*
 * Activates, updates and deactivates the native media session, and subscribes to its control
 * events.
 */
package io.melsaren.plugins.nativebridge;

import java.util.function.Consumer;

public final class MediaSession {
    private MediaSession() {}

    public static NativePromise<Void> activate(MediaPlaybackState state) {
        return NativeBridge.call("media-session.activate", request(state), Void.class);
    }

    public static NativePromise<Void> update(MediaPlaybackState state) {
        return NativeBridge.call("media-session.update", request(state), Void.class);
    }

    public static NativePromise<Void> deactivate() {
        return NativeBridge.call("media-session.deactivate", Void.class);
    }

    /**
     * Returns the bridge's watch handle unchanged.
     */
    public static WatchHandle watchControls(Consumer<String> handler) {
        return NativeBridge.watch("media-session.watchControls", event -> {
            // Failed events and events with a null result are dropped; others reach the handler as
            // strings via String.valueOf.
            if (event.success() && event.result() != null) handler.accept(String.valueOf(event.result()));
        });
    }

    private static NativeRequest request(MediaPlaybackState state) {
        // A null state falls back to the same untitled, paused default as MediaNotifications.
        var resolved = state == null ? MediaPlaybackState.of("Untitled", "", false) : state;
        return NativeRequest.payload(resolved.payload());
    }
}
