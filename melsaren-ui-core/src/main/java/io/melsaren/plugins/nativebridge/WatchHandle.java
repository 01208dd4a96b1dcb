package io.melsaren.plugins.nativebridge;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Returned by a native watch. AutoCloseable, so try-with-resources can scope the subscription.
 */
public final class WatchHandle implements AutoCloseable {
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final Runnable onCancel;

    public WatchHandle(Runnable onCancel) {
        this.onCancel = Objects.requireNonNull(onCancel, "onCancel");
    }

    public boolean active() {
        return active.get();
    }

    public void cancel() {
        // compareAndSet makes cancelling run at most once, even if cancel and close repeat or race.
        if (active.compareAndSet(true, false)) onCancel.run();
    }

    @Override
    public void close() {
        cancel();
    }
}
