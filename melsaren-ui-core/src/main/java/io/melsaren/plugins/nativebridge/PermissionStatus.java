/*
 * Records a permission's state, whether it can still be requested, and a reason. The permission is
 * required, a null state defaults to PROMPT, and a null reason becomes "".
 */
package io.melsaren.plugins.nativebridge;

public record PermissionStatus(
        Permission permission,
        PermissionState state,
        boolean canRequest,
        String reason
) {
    public PermissionStatus {
        if (permission == null) {
            throw new IllegalArgumentException("permission is required");
        }
        state = state == null ? PermissionState.PROMPT : state;
        reason = reason == null ? "" : reason;
    }

    /**
     * Only GRANTED counts; PROMPT, DENIED and UNAVAILABLE all return false.
     */
    public boolean granted() {
        return state == PermissionState.GRANTED;
    }

    /**
     * Granted and unavailable statuses are built with canRequest false, prompt with true, and
     * denied lets the caller choose.
     */
    public static PermissionStatus granted(Permission permission) {
        return new PermissionStatus(permission, PermissionState.GRANTED, false, "");
    }

    public static PermissionStatus prompt(Permission permission) {
        return new PermissionStatus(permission, PermissionState.PROMPT, true, "");
    }

    public static PermissionStatus denied(Permission permission, boolean canRequest, String reason) {
        return new PermissionStatus(permission, PermissionState.DENIED, canRequest, reason);
    }

    public static PermissionStatus unavailable(Permission permission, String reason) {
        return new PermissionStatus(permission, PermissionState.UNAVAILABLE, false, reason);
    }
}
