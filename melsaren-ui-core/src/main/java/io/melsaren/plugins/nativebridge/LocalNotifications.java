/*
 * Schedules and cancels local notifications through the native bridge.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Map;

public final class LocalNotifications {
    private LocalNotifications() {}

    public static NativePromise<Void> schedule(Map<String, Object> notification) {
        // The notification map is passed as given; null becomes an empty payload.
        return NativeBridge.call(
                "local-notifications.schedule",
                NativeRequest.payload(notification == null ? Map.of() : notification),
                Void.class
        );
    }

    public static NativePromise<Void> cancel(String id) {
        // A null id becomes an empty string, since Map.of rejects null values.
        return NativeBridge.call(
                "local-notifications.cancel",
                NativeRequest.payload(Map.of("id", id == null ? "" : id)),
                Void.class
        );
    }
}
