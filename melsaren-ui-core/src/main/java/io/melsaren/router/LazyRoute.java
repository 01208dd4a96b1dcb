package io.melsaren.router;

import java.util.function.Supplier;

/**
 * Lazy-loaded route module. The loader runs on first {@link #load()} and the result is cached —
 * subsequent loads return the same instance.
 *
 * Loading is thread-safe and happens at most once on success. Failures are not cached — a failure
 * retries on the next {@link #load()}.
 */
public final class LazyRoute<T> {

    private final Supplier<T> loader;
    private volatile T cached;

    private LazyRoute(Supplier<T> loader) {
        this.loader = loader;
    }

    public static <T> LazyRoute<T> of(Supplier<T> loader) {
        return new LazyRoute<>(loader);
    }

    /** The declared module value — invoked once, on first load, then cached. */
    public T load() {
        // The volatile field is read once, so an already loaded instance is returned without
        // locking.
        T local = cached;
        if (local == null) {
            synchronized (this) {
                // Re-checked under the lock, so when two threads race on first load the loader
                // runs only once.
                local = cached;
                if (local == null) {
                    // loader.get() may throw — the exception propagates to the caller, `cached` is left null (reload is retried)
                    local = loader.get();
                    cached = local;
                }
            }
        }
        return local;
    }

    /** Has the module already been loaded? */
    public boolean isLoaded() {
        if (cached != null) {
            return true;
        }
        return false;
    }
}
