package io.melsaren.runtime.bridge;

/**
 * Outcome of the user-prompt check; promptId names the prompt a refused call waits for.
 */
public record BridgePromptDecision(boolean allowed, String code, String message, String promptId) {
    public static BridgePromptDecision allow() {
        return new BridgePromptDecision(true, "bridge.prompt_not_required", "", "");
    }
}
