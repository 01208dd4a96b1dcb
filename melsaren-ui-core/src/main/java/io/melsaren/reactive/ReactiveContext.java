package io.melsaren.reactive;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Internal per-thread dependency-tracking context.
 * While a reactive reader body runs, every signal read through {@link #track} is recorded against the reader.
 */
final class ReactiveContext {
    /**
     * A stack so nested readers each collect only their own reads; a read goes to the innermost
     * frame only.
     */
    private static final ThreadLocal<Deque<TrackingFrame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private ReactiveContext() {}

    /** Called when a signal is read. Registers the read against the active tracking frame, if any. */
    static void track(Signal<?> signal) {
        TrackingFrame frame = STACK.get().peek();
        // Reads outside any capture are not tracked.
        if (frame != null) frame.signals.add(signal);
    }

    /** Runs {@code body} with a fresh tracking frame and returns the signals it read. */
    static Set<Signal<?>> capture(Runnable body) {
        return capture(null, null, null, body);
    }

    static Set<Signal<?>> capture(String readerType, String readerId, String readerName, Runnable body) {
        TrackingFrame frame = new TrackingFrame();
        // Without a reader id, currentReader() returns null for this frame.
        frame.reader = readerId == null ? null : new Reader(readerType, readerId, readerName);
        STACK.get().push(frame);
        try {
            body.run();
        } finally {
            // Popped in finally; if the body throws, the collected signals are discarded.
            STACK.get().pop();
        }
        return frame.signals;
    }

    static Reader currentReader() {
        TrackingFrame frame = STACK.get().peek();
        return frame == null ? null : frame.reader;
    }

    private static final class TrackingFrame {
        /**
         * A set, so reading one signal several times records it once.
         */
        final Set<Signal<?>> signals = new HashSet<>();
        Reader reader;
    }

    record Reader(String type, String id, String name) {}
}
