/*
 * Holds one mutable value. get passes the signal to ReactiveContext.track and returns the value,
 * while set and trigger invalidate every subscribed ReactiveNode in the order those nodes first
 * subscribed. When MelsarenDevTools is enabled, creation, each get and each update also emit an
 * event whose payload starts with the signal id and name.
 */
package io.melsaren.reactive;

import io.melsaren.devtools.MelsarenDevTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public final class Signal<T> {

    /**
     * Shared by all signals, so ids run sig_1, sig_2 and so on in creation order and stay distinct
     * across threads.
     */
    private static final AtomicLong IDS = new AtomicLong();

    private final String id;
    private final String name;
    private T value;
    /**
     * Insertion-ordered and duplicate-free: subscribing the same node twice keeps one entry in its
     * first position.
     */
    private final Set<ReactiveNode> subscribers = new LinkedHashSet<>();

    private Signal(String name, T initial) {
        this.id = "sig_" + IDS.incrementAndGet();
        // A null or blank name falls back to the id, so devtools events always carry a non-empty
        // name.
        this.name = (name == null || name.isBlank()) ? id : name;
        this.value = initial;
        emitCreated(initial);
    }

    public static <T> Signal<T> of(T initial) {
        return new Signal<>(null, initial);
    }

    public static <T> Signal<T> of(String name, T initial) {
        return new Signal<>(name, initial);
    }

    public T get() {
        ReactiveContext.track(this);
        emitRead(ReactiveContext.currentReader());
        return value;
    }

    /**
     * Skips ReactiveContext.track and the read event, so a caller can look at the value without
     * subscribing.
     */
    public T peek() {
        return value;
    }

    public void set(T next) {
        // Values equal by Objects.equals, including null to null, change nothing and notify
        // nobody; trigger forces a notification instead.
        if (Objects.equals(this.value, next)) {
            return;
        }
        T previous = this.value;
        // The value is stored before subscribers are invalidated, so any node that re-runs sees
        // the new value.
        this.value = next;
        emitUpdated(previous, next, false);
        notifySubscribers();
    }

    /**
     * Reads the raw field rather than calling get, so update does not record a dependency on this
     * signal.
     */
    public void update(Function<T, T> updater) {
        set(updater.apply(this.value));
    }

    public Readonly<T> readonly() {
        return new Readonly<>() {
            @Override
            public T get() {
                return Signal.this.get();
            }

            @Override
            public T peek() {
                return Signal.this.peek();
            }
        };
    }

    public void trigger() {
        // Reports the current value as both previous and next with forced set to true, then
        // notifies even though nothing changed.
        emitUpdated(value, value, true);
        notifySubscribers();
    }

    void subscribe(ReactiveNode node) {
        subscribers.add(node);
    }

    void unsubscribe(ReactiveNode node) {
        subscribers.remove(node);
    }

    private void notifySubscribers() {
        // snapshot to avoid ConcurrentModification while subscribers re-run and re-subscribe
        for (ReactiveNode node : subscribers.toArray(new ReactiveNode[0])) {
            node.invalidate();
        }
    }

    String devToolsId() {
        return id;
    }

    String devToolsName() {
        return name;
    }

    private void emitCreated(T initial) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("initialValue", initial);
        MelsarenDevTools.emit("signal.created", "runtime", payload);
    }

    private void emitRead(ReactiveContext.Reader reader) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("value", value);
        if (reader != null) {
            payload.put("readerType", reader.type());
            payload.put("readerId", reader.id());
            payload.put("readerName", reader.name());
        }
        MelsarenDevTools.emit("signal.read", "runtime", payload);
    }

    private void emitUpdated(T previous, T next, boolean forced) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("previousValue", previous);
        payload.put("nextValue", next);
        payload.put("forced", forced);
        payload.put("subscribers", subscriberIds());
        payload.put("subscriberCount", subscribers.size());
        MelsarenDevTools.emit("signal.updated", "runtime", payload);
    }

    private Map<String, Object> basePayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("signalId", id);
        payload.put("name", name);
        return payload;
    }

    private List<String> subscriberIds() {
        List<String> ids = new ArrayList<>();
        for (ReactiveNode subscriber : subscribers) {
            ids.add(subscriber.devToolsId());
        }
        return ids;
    }

    public interface Readonly<T> {
        T get();

        T peek();
    }
}
