/*
 * Collects developer-tools events in memory and forwards them in batches to registered transports.
 * emit reads the current config once and drops the event when runtime use is off. Otherwise it
 * passes the payload through DevToolsJson and stamps an id and timestamp. Under one lock it
 * appends the event to a bounded history buffer and to a pending batch. A batch that reaches
 * batchSize is copied out and sent after the lock is released, as is anything flush drains. close
 * shuts each transport, then empties the transport list and all buffered state.
 */
package io.melsaren.devtools;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class DevToolsBridge implements AutoCloseable {
    /**
     * Guards eventBuffer and pendingBatch; transports and config are handled outside it.
     */
    private final Object lock = new Object();
    /**
     * Produces ids "evt_1", "evt_2", ... per bridge instance.
     */
    private final AtomicLong eventSequence = new AtomicLong();
    private final Deque<DevToolsEvent> eventBuffer = new ArrayDeque<>();
    private final List<DevToolsEvent> pendingBatch = new ArrayList<>();
    private final CopyOnWriteArrayList<DevToolsTransport> transports = new CopyOnWriteArrayList<>();

    /**
     * Volatile so emit, flush and isEnabled see a replaced config without taking the lock.
     */
    private volatile DevToolsConfig config;

    private DevToolsBridge(DevToolsConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public static DevToolsBridge create(DevToolsConfig config) {
        return new DevToolsBridge(config);
    }

    public DevToolsConfig config() {
        return config;
    }

    public void configure(DevToolsConfig config) {
        Objects.requireNonNull(config, "config");
        // Events still pending are dropped without being sent but stay in the history, which is
        // trimmed to the new maxEvents.
        synchronized (lock) {
            this.config = config;
            pendingBatch.clear();
            trimBuffer();
        }
    }

    public boolean isEnabled() {
        return config.isRuntimeEnabled();
    }

    public void addTransport(DevToolsTransport transport) {
        transports.add(Objects.requireNonNull(transport, "transport"));
    }

    public void removeTransport(DevToolsTransport transport) {
        transports.remove(transport);
    }

    public Optional<DevToolsEvent> emit(String type, String source, Object payload) {
        // A single snapshot, so the whole event is built and batched under one config even if
        // configure runs at the same time.
        DevToolsConfig current = config;
        if (!current.isRuntimeEnabled()) {
            return Optional.empty();
        }

        Object safePayload = DevToolsJson.sanitizePayload(payload, current);
        DevToolsEvent event = new DevToolsEvent(
                "evt_" + eventSequence.incrementAndGet(),
                Objects.requireNonNull(type, "type"),
                System.currentTimeMillis(),
                current.appId(),
                current.sessionId(),
                Objects.requireNonNull(source, "source"),
                safePayload
        );

        // Stays empty unless the threshold is reached, in which case sendBatch returns
        // immediately.
        List<DevToolsEvent> batch = List.of();
        synchronized (lock) {
            eventBuffer.addLast(event);
            trimBuffer();
            pendingBatch.add(event);
            // Example: with batchSize 25, the 25th emit since the last send ships events 1 to 25
            // and resets the pending list.
            if (pendingBatch.size() >= current.batchSize()) {
                batch = List.copyOf(pendingBatch);
                pendingBatch.clear();
            }
        }

        // Sent outside the lock so transports never run while the lock is held.
        sendBatch(batch, current);
        return Optional.of(event);
    }

    public void flush() {
        DevToolsConfig current = config;
        List<DevToolsEvent> batch;
        synchronized (lock) {
            // Nothing pending means the transports are not called at all.
            if (pendingBatch.isEmpty()) {
                return;
            }
            batch = List.copyOf(pendingBatch);
            pendingBatch.clear();
        }
        sendBatch(batch, current);
    }

    public List<DevToolsEvent> events() {
        synchronized (lock) {
            // Returns a snapshot ordered oldest first that later emits do not change.
            return List.copyOf(eventBuffer);
        }
    }

    public void clear() {
        synchronized (lock) {
            eventBuffer.clear();
            pendingBatch.clear();
        }
    }

    public Path exportDebugReport(Path output) throws IOException {
        // Flushing first delivers pending events to the transports before the report is written
        // from the current history.
        flush();
        return DevToolsDebugReport.export(output, config, events());
    }

    @Override
    public void close() {
        // Each transport is closed even if an earlier one throws.
        for (DevToolsTransport transport : transports) {
            try {
                transport.close();
            } catch (Exception ignored) {
                // Failures are ignored so the remaining transports still get closed.
            }
        }
        transports.clear();
        // Buffered and pending events are discarded without being sent.
        clear();
    }

    private void trimBuffer() {
        // Evicts from the oldest end: with maxEvents 5000, the 5001st event pushes out the first.
        while (eventBuffer.size() > config.maxEvents()) {
            eventBuffer.removeFirst();
        }
    }

    private void sendBatch(List<DevToolsEvent> batch, DevToolsConfig current) {
        if (batch.isEmpty()) {
            return;
        }
        for (DevToolsTransport transport : transports) {
            try {
                transport.sendBatch(batch, current);
            } catch (Exception ignored) {
                // A failing transport does not stop delivery to the others.
            }
        }
    }
}
