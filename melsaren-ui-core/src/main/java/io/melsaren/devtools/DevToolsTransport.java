/*
 * Receives batches of events together with the active config; close is a no-op by default, so a
 * lambda can serve as a transport.
 */
package io.melsaren.devtools;

import java.util.List;

@FunctionalInterface
public interface DevToolsTransport extends AutoCloseable {
    void sendBatch(List<DevToolsEvent> events, DevToolsConfig config) throws Exception;

    @Override
    default void close() throws Exception {
    }
}
