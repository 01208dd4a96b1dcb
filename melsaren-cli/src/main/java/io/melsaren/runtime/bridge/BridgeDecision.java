package io.melsaren.runtime.bridge;

/**
 * Outcome of authorizing a bridge call. The permission is the one the call needs, or "" when the
 * module maps to none; code and message are never null.
 */
public record BridgeDecision(boolean allowed, String code, String message, String permission) {
    public BridgeDecision {
        code = code == null ? "" : code;
        message = message == null ? "" : message;
        permission = permission == null ? "" : permission;
    }

    public static BridgeDecision allow(String permission) {
        return new BridgeDecision(true, "bridge.allowed", "", permission);
    }

    public static BridgeDecision denied(String code, String message, String permission) {
        return new BridgeDecision(false, code, message, permission);
    }
}
