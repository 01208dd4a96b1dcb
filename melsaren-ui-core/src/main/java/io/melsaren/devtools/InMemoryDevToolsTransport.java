/*
 * Keeps a copy of each batch it is sent, in arrival order, for later inspection. The copy-on-write
 * list lets batches, events and clear run alongside sendBatch, and events flattens the stored
 * batches into one list.
 */
package io.melsaren.devtools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class InMemoryDevToolsTransport implements DevToolsTransport {
    private final CopyOnWriteArrayList<List<DevToolsEvent>> batches = new CopyOnWriteArrayList<>();

    @Override
    public void sendBatch(List<DevToolsEvent> events, DevToolsConfig config) {
        batches.add(List.copyOf(events));
    }

    public List<List<DevToolsEvent>> batches() {
        return List.copyOf(batches);
    }

    public List<DevToolsEvent> events() {
        List<DevToolsEvent> events = new ArrayList<>();
        for (List<DevToolsEvent> batch : batches) {
            events.addAll(batch);
        }
        return List.copyOf(events);
    }

    public void clear() {
        batches.clear();
    }
}
