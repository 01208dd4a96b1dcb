package io.melsaren.reactive;

import java.util.function.Function;

/**
 * Ref-style facade over a signal. `value` is the tracked current value.
 */
public class Ref<T> {
    private final Signal<T> signal;

    /**
     * Package-private: subclasses in Refs override the accessors for read-only, two-way and custom
     * refs.
     */
    Ref(Signal<T> signal) {
        this.signal = signal;
    }

    public static <T> Ref<T> of(T initial) {
        return new Ref<>(Signal.of(initial));
    }

    /** Wraps an existing Melsaren signal. */
    public static <T> Ref<T> wrap(Signal<T> signal) {
        return new Ref<>(signal);
    }

    /** Tracked read of the current value. */
    public T value() {
        return signal.get();
    }

    /** Replaces the current value and notifies readers. */
    public void value(T next) {
        signal.set(next);
    }

    /** Reads the current value without using this read as a reactive dependency. */
    public T peek() {
        // Not tracked, so an effect reading through peek does not re-run when the value changes.
        return signal.peek();
    }

    /** Applies an update function to the current value. */
    public void update(Function<T, T> updater) {
        signal.update(updater);
    }

    /** Returns the backing signal for interop with existing Melsaren APIs. */
    public Signal<T> signal() {
        return signal;
    }
}
