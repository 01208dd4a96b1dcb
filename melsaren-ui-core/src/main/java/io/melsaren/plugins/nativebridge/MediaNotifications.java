/*
 * Shows, updates and hides the media playback notification over the native bridge, sending a
 * MediaPlaybackState as the payload.
 */
package io.melsaren.plugins.nativebridge;

public final class MediaNotifications {
    private MediaNotifications() {}

    public static NativePromise<Void> show(MediaPlaybackState state) {
        return NativeBridge.call("media-notifications.show", request(state), Void.class);
    }

    public static NativePromise<Void> update(MediaPlaybackState state) {
        return NativeBridge.call("media-notifications.update", request(state), Void.class);
    }

    public static NativePromise<Void> hide() {
        return NativeBridge.call("media-notifications.hide", Void.class);
    }

    private static NativeRequest request(MediaPlaybackState state) {
        // A null state is replaced by an untitled, paused state at position 0, so show and update
        // always send a full payload.
        var resolved = state == null ? MediaPlaybackState.of("Untitled", "", false) : state;
        return NativeRequest.payload(resolved.payload());
    }
}
