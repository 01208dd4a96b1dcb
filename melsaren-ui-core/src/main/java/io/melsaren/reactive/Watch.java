package io.melsaren.reactive;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public final class Watch {

    /** When a watch callback is delivered. */
    public enum Flush {
        /** Callback runs synchronously when the source changes. */
        SYNC,
        /** Callback runs synchronously when the source changes. */
        PRE,
        /** Callback runs later on a background daemon thread. */
        POST
    }

    /** Watch options. */
    public static final class Options {
        boolean immediate;
        boolean deep;
        Flush flush = Flush.PRE;

        public Options immediate() {
            this.immediate = true;
            return this;
        }

        public Options deep() {
            this.deep = true;
            return this;
        }

        public Options flush(Flush f) {
            // Null falls back to the default, PRE.
            this.flush = (f == null) ? Flush.PRE : f;
            return this;
        }
    }

    public static Options options() {
        return new Options();
    }

    private Watch() {}

    /** Run {@code body} immediately and again whenever any signal it reads changes. */
    public static Effect watchEffect(Runnable body) {
        return Effect.create(body);
    }

    public static <T> Effect watch(Supplier<T> source, BiConsumer<T, T> callback) {
        return watch(source, callback, options());
    }

    /** Watch a source; fire {@code callback(newValue, oldValue)} on change. Tracks only {@code source}. */
    public static <T> Effect watch(Supplier<T> source, BiConsumer<T, T> callback, Options opts) {
        Options o = (opts == null) ? options() : opts;
        // state lives outside the effect body so it persists across runs
        Object[] holder = { null };
        boolean[] primed = { false };
        return Effect.create(() -> {
            T next = source.get();
            // Deep mode reads every nested value inside the effect run. The traversal result
            // itself is discarded.
            if (o.deep) traverse(next, new HashSet<>());
            @SuppressWarnings("unchecked")
            T prev = (T) holder[0];
            holder[0] = next;
            // The first run only records the value. The callback fires then only with immediate,
            // and oldValue is null.
            if (!primed[0]) {
                primed[0] = true;
                if (o.immediate) deliver(callback, next, null, o.flush);
                return;
            }
            // Fires when the values differ by Objects.equals. In deep mode every re-run calls
            // back, so a deep change to the same object is reported too.
            if (o.deep || !Objects.equals(prev, next)) {
                deliver(callback, next, prev, o.flush);
            }
        });
    }

    private static <T> void deliver(BiConsumer<T, T> cb, T next, T prev, Flush flush) {
        switch (flush) {
            // SYNC and PRE both call back on the current thread.
            case SYNC, PRE -> cb.accept(next, prev);
            case POST -> POST_FLUSH.execute(() -> cb.accept(next, prev));
        }
    }

    /**
     * A single thread keeps POST callbacks in submission order. It is a daemon, so it never keeps
     * the JVM alive.
     */
    private static final ExecutorService POST_FLUSH =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "melsaren-watch-post");
                t.setDaemon(true);
                return t;
            });

    /** Deep traversal: read the "reactive" layer (Refs / collections / arrays) for cycle-safe tracking. */
    private static void traverse(Object value, Set<Object> seen) {
        if (value == null) return;
        // Keyed by identity hash plus class, so cycles and shared nodes are visited once.
        if (!seen.add(System.identityHashCode(value) + ":" + value.getClass())) return;

        if (value instanceof Ref<?> r) {
            traverse(r.value(), seen);
            return;
        }
        if (value instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                traverse(e.getKey(), seen);
                traverse(e.getValue(), seen);
            }
            return;
        }
        if (value instanceof Collection<?> c) {
            for (Object x : c) traverse(x, seen);
            return;
        }
        if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) traverse(Array.get(value, i), seen);
        }
    }
}
