package io.melsaren.reactive;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Holds the state of an asynchronous load: {@code data}, {@code loading}, and {@code error}.
 * The load mutates those refs directly, so any UI bound to them updates automatically.
 */
public final class Resource<T> {
    private final Ref<T> data = Ref.of(null);
    private final Ref<Boolean> loading = Ref.of(false);
    private final Ref<Throwable> error = Ref.of(null);
    private final AtomicLong generation = new AtomicLong();
    private final Supplier<T> loader;
    private final Executor executor;

    private Resource(Supplier<T> loader, Executor executor) {
        this.loader = loader;
        this.executor = executor;
        // Loading starts as soon as the resource is constructed.
        refresh();
    }

    /** Creates and immediately starts a resource load. */
    public static <T> Resource<T> of(Supplier<T> loader) {
        return new Resource<>(loader, ForkJoinPool.commonPool());
    }

    /** Creates and immediately starts a resource load on the provided executor. */
    public static <T> Resource<T> of(Supplier<T> loader, Executor executor) {
        return new Resource<>(loader, executor);
    }

    /** Data produced by the most recent successful load. */
    public Ref<T> data() { return data; }

    /** Whether the resource is loading. */
    public Ref<Boolean> loading() { return loading; }

    /** Most recent load error, or {@code null}. */
    public Ref<Throwable> error() { return error; }

    /** Runs the loader again. */
    public CompletableFuture<T> refresh() {
        // Set synchronously on the caller's thread, before the loader starts.
        loading.value(true);
        error.value(null);
        long gen = generation.incrementAndGet();
        return CompletableFuture.supplyAsync(loader, executor)
                .whenComplete((v, ex) -> Scheduler.batch(() -> {
                    if (gen != generation.get()) {
                        // A newer load has started; its completion updates the state.
                        return;
                    }
                    loading.value(false);
                    if (ex != null) {
                        // A failed load keeps the previous data.
                        error.value(unwrap(ex));
                    } else {
                        data.value(v);
                    }
                }));
    }

    private static Throwable unwrap(Throwable t) {
        // supplyAsync reports loader exceptions wrapped in CompletionException; this exposes the
        // loader's own exception.
        return (t instanceof CompletionException && t.getCause() != null) ? t.getCause() : t;
    }
}
