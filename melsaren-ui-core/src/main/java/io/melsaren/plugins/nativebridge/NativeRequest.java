/*
 * Describes a single native call: its request id, target plugin and action, an immutable payload
 * and a permission context. The compact constructor fills in defaults, and the with-methods return
 * copies that keep the same request id.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Map;
import java.util.UUID;

public record NativeRequest(
        String requestId,
        String plugin,
        String action,
        Map<String, Object> payload,
        PermissionContext permissions
) {
    public NativeRequest {
        // A blank id becomes a random UUID, so each empty(), of() or payload() call gets its own
        // id. Because that id is then non-blank, the with-methods keep it.
        requestId = requestId == null || requestId.isBlank() ? UUID.randomUUID().toString() : requestId;
        plugin = plugin == null ? "" : plugin;
        action = action == null ? "" : action;
        // Map.copyOf throws on null keys or values, which is why callers such as the storage
        // helper replace a null value before building the payload.
        payload = payload == null ? Map.of() : Map.copyOf(payload);
        permissions = permissions == null ? PermissionContext.empty() : permissions;
    }

    public static NativeRequest empty() {
        return new NativeRequest("", "", "", Map.of(), PermissionContext.empty());
    }

    public static NativeRequest of(String plugin, String action) {
        return new NativeRequest("", plugin, action, Map.of(), PermissionContext.empty());
    }

    public static NativeRequest payload(Map<String, Object> payload) {
        return new NativeRequest("", "", "", payload, PermissionContext.empty());
    }

    public NativeRequest withTarget(String nextPlugin, String nextAction) {
        return new NativeRequest(requestId, nextPlugin, nextAction, payload, permissions);
    }

    public NativeRequest withPayload(Map<String, Object> nextPayload) {
        return new NativeRequest(requestId, plugin, action, nextPayload, permissions);
    }

    public NativeRequest withPermissions(PermissionContext nextPermissions) {
        return new NativeRequest(requestId, plugin, action, payload, nextPermissions);
    }
}
