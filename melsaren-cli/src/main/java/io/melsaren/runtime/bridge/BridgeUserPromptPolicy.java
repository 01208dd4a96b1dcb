package io.melsaren.runtime.bridge;

/**
 * Decides whether a bridge call must wait for the user's answer to a prompt.
 */
@FunctionalInterface
public interface BridgeUserPromptPolicy {
    BridgePromptDecision evaluate(BridgeRequest request);

    /** Never prompts. */
    static BridgeUserPromptPolicy none() {
        return request -> BridgePromptDecision.allow();
    }
}
