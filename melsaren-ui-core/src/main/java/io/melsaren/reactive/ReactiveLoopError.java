package io.melsaren.reactive;

/** Thrown when a reactive effect appears to rerun itself indefinitely. */
public final class ReactiveLoopError extends RuntimeException {
    /**
     * Raised by Scheduler when one effect exceeds its run limit within a single cycle.
     */
    public ReactiveLoopError(String message) {
        super(message);
    }
}
