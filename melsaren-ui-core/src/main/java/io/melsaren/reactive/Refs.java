package io.melsaren.reactive;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Ref utilities built on Melsaren's {@link Ref} and {@link Signal}.
 */
public final class Refs {
    private Refs() {}

    /** Whether {@code value} is a Melsaren {@link Ref}. */
    public static boolean isRef(Object value) {
        return value instanceof Ref<?>;
    }

    /** Returns the wrapped value of a {@link Ref}, or {@code value} unchanged. */
    @SuppressWarnings("unchecked")
    public static <T> T unref(Object value) {
        // For a Ref this is a tracked read, so inside an effect it subscribes to the ref.
        return value instanceof Ref<?> ref ? (T) ref.value() : (T) value;
    }

    /** Manually re-triggers readers of this ref. Useful for mutating nested data in place. */
    public static <T> void triggerRef(Ref<T> ref) {
        ref.signal().trigger();
    }

    /** Ref whose {@code value} is tracked but not deeply watched. */
    public static <T> Ref<T> shallowRef(T initial) {
        return Ref.of(initial);
    }

    /**
     * Read-only view of {@code source}. Tracked reads follow the source; writes are rejected.
     */
    public static <T> Ref<T> readonly(Ref<T> source) {
        // Seeded with an untracked read so the caller's context gains no dependency; the effect
        // then mirrors every source change into the proxy.
        Signal<T> proxy = Signal.of(source.peek());
        // This effect belongs to the enclosing EffectScope, if any; stopping that scope stops the
        // mirroring.
        Effect.create(() -> proxy.set(source.value()));
        return new Ref<T>(proxy) {
            @Override public void value(T next) {
                throw new UnsupportedOperationException("readonly ref");
            }
            @Override public void update(Function<T, T> u) {
                throw new UnsupportedOperationException("readonly ref");
            }
        };
    }

    /**
     * Bridges a property accessor {@code source.x} into a ref.
     *
     * @param getter projects the source value (e.g. {@code m -> m.x})
     * @param setter pushes a new projected value back into the source (e.g. {@code (m, v) -> copy with x=v})
     */
    public static <O, T> Ref<T> toRef(Ref<O> source, Function<O, T> getter, BiFunction<O, T, O> setter) {
        Signal<T> out = Signal.of(getter.apply(source.peek()));
        Effect.create(() -> out.set(getter.apply(source.value())));
        return new Ref<T>(out) {
            @Override public void value(T next) {
                // Writes go to the source through the setter; out then follows via the mirroring
                // effect.
                source.value(setter.apply(source.peek(), next));
            }
            @Override public void update(Function<T, T> u) {
                value(u.apply(getter.apply(source.peek())));
            }
        };
    }

    /**
     * Converts each property of a ref holding a {@code Map} into its own two-way {@link Ref}.
     */
    public static <K, V> Map<K, Ref<V>> toRefs(Ref<Map<K, V>> source) {
        Map<K, Ref<V>> out = new LinkedHashMap<>();
        // Keys are read once; keys added to the source map later get no ref.
        for (K key : source.peek().keySet()) {
            out.put(key, toRef(source, m -> m.get(key), (m, v) -> {
                // Builds a new map instead of mutating m, so the source receives a different
                // object.
                Map<K, V> next = new LinkedHashMap<>(m);
                next.put(key, v);
                return next;
            }));
        }
        return out;
    }

    /** Factory used by {@link #customRef} to build the track/trigger-controlled ref. */
    @FunctionalInterface
    public interface CustomRefFactory<T> {
        CustomRefHandle<T> create(Runnable track, Consumer<T> trigger);
    }

    /** Gives manual control over when a custom ref is tracked and triggered. */
    public interface CustomRefHandle<T> {
        T get();
        void set(T value);
    }

    /**
     * Creates a ref whose tracking and triggering is fully controlled.
     * Use {@code track()} inside {@code get()} to register a dependency, and {@code trigger(value)}
     * after {@code set} to notify readers.
     */
    public static <T> Ref<T> customRef(CustomRefFactory<T> factory) {
        // A probe signal we can subscribe to on behalf of an effect read.
        Signal<T> probe = Signal.of(null);
        // Reading the probe subscribes the current reader; the probe's own value is never returned
        // by value().
        Runnable track = probe::get;
        Consumer<T> trigger = probe::set;
        CustomRefHandle<T> h = factory.create(track, trigger);
        return new Ref<T>(probe) {
            @Override public T value() { probe.get(); return h.get(); } // tracked through the probe
            @Override public T peek() { return h.get(); }
            @Override public void value(T next) { h.set(next); }
            @Override public void update(Function<T, T> u) { h.set(u.apply(h.get())); }
        };
    }

    /**
     * Compared by identity, so distinct but equal objects are marked separately; entries are never
     * removed.
     */
    private static final Set<Object> RAW = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Marks an object as opaque/raw (e.g. huge third-party structures). */
    public static <T> T markRaw(T value) {
        if (value != null) RAW.add(value);
        return value;
    }

    /** Whether an object was marked raw. */
    public static boolean isRaw(Object value) {
        return value != null && RAW.contains(value);
    }

    /** A ref that only propagates new values after {@code millis} of inactivity. */
    public static <T> Ref<T> debouncedRef(T initial, long millis) {
        return customRef((track, trigger) -> {
            return new DebouncedHandle<>(initial, millis, track, trigger);
        });
    }

    private static final class DebouncedHandle<T> implements CustomRefHandle<T> {
        /** Written by the timer thread, read by the ref's readers. */
        private volatile T current;
        private final long millis;
        private final Runnable track;
        private final Consumer<T> trigger;
        private ScheduledFuture<?> pending;

        DebouncedHandle(T initial, long millis, Runnable track, Consumer<T> trigger) {
            this.current = initial; this.millis = millis; this.track = track; this.trigger = trigger;
        }

        @Override public T get() { track.run(); return current; }
        @Override public void set(T next) {
            // Each set restarts the delay: with millis 300 and sets at 0, 100 and 200 ms, only the
            // last applies, near 500 ms. cancel(false) lets a write already running finish.
            if (pending != null) pending.cancel(false);
            // Schedule on a daemon executor.
            pending = TIMER.schedule(() -> { current = next; trigger.accept(next); }, millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * One daemon thread shared by all debounced refs; it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "melsaren-refs-timer");
                t.setDaemon(true);
                return t;
            });

    /** Creates a ref from any supplier, useful to adapt external values. */
    public static <T> Ref<T> from(Supplier<T> supplier) {
        // Reads the supplier once; later changes to the external value are not reflected.
        return Ref.of(supplier.get());
    }
}
