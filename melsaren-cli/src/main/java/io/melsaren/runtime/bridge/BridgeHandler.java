package io.melsaren.runtime.bridge;

/**
 * Serves the calls of one or more bridge modules.
 */
@FunctionalInterface
public interface BridgeHandler {
    BridgeResponse handle(BridgeRequest request);
}
