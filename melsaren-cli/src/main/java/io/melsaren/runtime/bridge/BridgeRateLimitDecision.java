package io.melsaren.runtime.bridge;

/**
 * Outcome of the rate-limit check; retryAfterMillis says when a refused call may be tried again.
 */
public record BridgeRateLimitDecision(boolean allowed, String code, String message, long retryAfterMillis) {
    public static BridgeRateLimitDecision allow() {
        return new BridgeRateLimitDecision(true, "bridge.rate_allowed", "", 0L);
    }
}
