/*
 * Unregisters an interceptor once, and can be used in try-with-resources.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HttpInterceptorHandle implements AutoCloseable {
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final Runnable onRemove;

    public HttpInterceptorHandle(Runnable onRemove) {
        this.onRemove = Objects.requireNonNull(onRemove, "onRemove");
    }

    public boolean active() {
        return active.get();
    }

    public void remove() {
        // compareAndSet makes the removal callback run at most once, even with repeated or
        // concurrent remove and close calls.
        if (active.compareAndSet(true, false)) onRemove.run();
    }

    @Override
    public void close() {
        remove();
    }
}
