package io.melsaren.runtime.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends each request to the handler registered for its exact module name. Several module names
 * may share one handler.
 */
public final class BridgeRouter {
    private final Map<String, BridgeHandler> handlers = new LinkedHashMap<>();

    private BridgeRouter() {
    }

    public static BridgeRouter empty() {
        return new BridgeRouter();
    }

    /**
     * Registering a module again replaces its handler.
     */
    public BridgeRouter register(String module, BridgeHandler handler) {
        handlers.put(module, handler);
        return this;
    }

    /**
     * A module with no handler gives a bridge.module_unknown error response.
     */
    public BridgeResponse dispatch(BridgeRequest request) {
        BridgeHandler handler = handlers.get(request.module());
        if (handler == null) {
            return BridgeResponse.error(request.id(), "bridge.module_unknown", "No bridge handler for module: " + request.module());
        }
        return handler.handle(request);
    }
}
