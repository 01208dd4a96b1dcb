package io.melsaren.reactive;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Schedules effect re-runs and defers them inside {@link #batch(Runnable)}, deduplicating
 * queued effects.
 */
public final class Scheduler {
    private Scheduler() {}

    /**
     * Overridable with the system property melsaren.scheduler.maxEffectRuns; defaults to 100.
     */
    private static final int MAX_EFFECT_RUNS = Integer.getInteger("melsaren.scheduler.maxEffectRuns", 100);
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[]{0});
    /**
     * Insertion-ordered set: an effect invalidated several times in a batch runs once, in
     * first-scheduled order.
     */
    private static final ThreadLocal<Set<Effect>> QUEUE = ThreadLocal.withInitial(LinkedHashSet::new);
    private static final ThreadLocal<Boolean> FLUSHING = ThreadLocal.withInitial(() -> false);

    /** True if we're currently inside a batch (so signal notifications are deferred). */
    static boolean inBatch() {
        // Treating a flush as a batch makes effects invalidated by other effects wait for a later
        // pass instead of running recursively.
        return DEPTH.get()[0] > 0 || Boolean.TRUE.equals(FLUSHING.get());
    }

    /** Called by {@link Effect#invalidate()} when a dependency changes. */
    static void schedule(Effect effect) {
        if (inBatch()) {
            QUEUE.get().add(effect);
        } else {
            // Outside a batch the effect runs synchronously, counted in this thread's eager map.
            runWithLoopGuard(effect, EAGER_RUNS.get());
        }
    }

    /** Defers every signal update made inside {@code work} until the outermost batch ends. */
    public static void batch(Runnable work) {
        DEPTH.get()[0]++;
        try {
            work.run();
        } finally {
            DEPTH.get()[0]--;
            // Only the outermost batch flushes; it runs in finally, so queued effects run even
            // when work throws.
            if (DEPTH.get()[0] == 0) flush();
        }
    }

    private static final ThreadLocal<Map<Effect, Integer>> EAGER_RUNS = ThreadLocal.withInitial(IdentityHashMap::new);

    private static void flush() {
        Set<Effect> queue = QUEUE.get();
        if (queue.isEmpty()) return;
        // Counts are fresh per flush and kept across its passes: with the default 100, an effect
        // that keeps re-queuing itself fails on its 101st run.
        Map<Effect, Integer> runs = new IdentityHashMap<>();
        // Saved and restored because an effect can start a batch whose flush nests inside this
        // one.
        boolean previous = FLUSHING.get();
        FLUSHING.set(true);
        Throwable failure = null;
        try {
            while (!queue.isEmpty()) {
                // run a snapshot so effects added during the run get their own pass
                List<Effect> snapshot = new ArrayList<>(queue);
                queue.clear();
                for (Effect e : snapshot) {
                    try {
                        runWithLoopGuard(e, runs);
                    } catch (RuntimeException | Error t) {
                        // Keep running the rest of the snapshot; report the first failure afterwards.
                        if (failure == null) failure = t;
                        else failure.addSuppressed(t);
                    }
                }
            }
            if (failure instanceof RuntimeException runtime) throw runtime;
            if (failure instanceof Error error) throw error;
        } finally {
            FLUSHING.set(previous);
        }
    }

    private static void runWithLoopGuard(Effect effect, Map<Effect, Integer> runs) {
        int count = runs.getOrDefault(effect, 0) + 1;
        runs.put(effect, count);
        if (count > MAX_EFFECT_RUNS) {
            throw new ReactiveLoopError("Reactive effect '" + effect.devToolsName() +
                    "' re-ran more than " + MAX_EFFECT_RUNS + " times in one scheduler cycle.");
        }

        try {
            effect.runNow();
        } finally {
            // The eager map lives as long as the thread, so release this run's count;
            // only nested re-runs of the same effect accumulate toward the limit.
            if (runs == EAGER_RUNS.get()) {
                // Example: an effect that invalidates itself while running reaches count 2 inside
                // count 1, and drops back to no entry once both runs return.
                int remaining = runs.getOrDefault(effect, 1) - 1;
                if (remaining <= 0) runs.remove(effect);
                else runs.put(effect, remaining);
            }
        }
    }
}
