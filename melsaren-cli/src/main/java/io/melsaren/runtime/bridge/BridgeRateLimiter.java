package io.melsaren.runtime.bridge;

/**
 * Counts the bridge calls that passed the other checks and refuses those over a limit.
 */
@FunctionalInterface
public interface BridgeRateLimiter {
    BridgeRateLimitDecision allow(BridgeRequest request);

    /** Allows every call. */
    static BridgeRateLimiter unlimited() {
        return request -> BridgeRateLimitDecision.allow();
    }
}
