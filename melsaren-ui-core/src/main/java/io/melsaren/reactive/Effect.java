/*
 * Runs a body once at creation and again whenever a signal it read changes. Each runNow drops the
 * old subscriptions, captures the signals the body reads through ReactiveContext, and subscribes
 * to each of them. A signal change calls invalidate, which passes the effect to the Scheduler; the
 * Scheduler runs it at once or queues it while a batch is active. Construction registers the
 * effect with the current EffectScope before the first run. Disposing sets a flag that runNow and
 * invalidate both check.
 */
package io.melsaren.reactive;

import io.melsaren.devtools.MelsarenDevTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A side-effectful reactive function that tracks every signal it reads and re-runs
 * when any of them changes.
 */
public final class Effect implements ReactiveNode, AutoCloseable {
    private static final AtomicLong IDS = new AtomicLong();

    private final String id;
    private final String name;
    private final Runnable body;
    /**
     * A set, so a signal read several times in one run is subscribed to only once.
     */
    private final Set<Signal<?>> dependencies = new HashSet<>();
    /**
     * Once true it is never reset, so runNow and invalidate become no-ops for good.
     */
    private boolean disposed;

    private Effect(String name, Runnable body) {
        this.id = "eff_" + IDS.incrementAndGet();
        this.name = (name == null || name.isBlank()) ? id : name;
        this.body = Objects.requireNonNull(body, "body");
        emitCreated();
        // Registration happens before the first run, so a scope owns the effect even if that run
        // throws.
        EffectScope.registerEffect(this);
        runNow();           // run once immediately so it tracks its dependencies
    }

    /** Creates and runs an anonymous effect. */
    public static Effect create(Runnable body) {
        return new Effect(null, body);
    }

    /** Creates and runs a named effect. */
    public static Effect create(String name, Runnable body) {
        return new Effect(name, body);
    }

    /** Re-runs the body and re-captures its signal dependencies. */
    void runNow() {
        if (disposed) return;
        long started = System.nanoTime();
        emitStarted();
        // tear down old subscriptions before re-tracking
        for (Signal<?> s : dependencies) s.unsubscribe(this);
        // Clearing before capture makes the dependencies exactly the signals read in the latest
        // run; a signal read only under a branch drops out once that branch is skipped.
        dependencies.clear();
        try {
            Set<Signal<?>> tracked = ReactiveContext.capture("effect", id, name, body);
            // The body may dispose its own effect while running; then the captured signals are not
            // subscribed and the effect will not run again.
            if (!disposed) {
                dependencies.addAll(tracked);
                for (Signal<?> s : tracked) s.subscribe(this);
            }
            // The captured set is reported even when the effect was disposed during the run.
            emitFinished(durationMs(started), tracked);
        } catch (RuntimeException | Error e) {
            // On failure the dependencies stay empty, because they were cleared and never
            // refilled, so the effect will not re-run on signal changes until runNow is called
            // again; the error is rethrown after being reported.
            emitFailed(durationMs(started), e);
            throw e;
        }
    }

    @Override
    public void invalidate() {
        if (disposed) return;
        Scheduler.schedule(this);
    }

    /** Stops this effect and removes its dependency subscriptions. */
    public void dispose() {
        // Safe to call repeatedly, since later calls iterate an empty set; it does not remove the
        // effect from its scope's list.
        disposed = true;
        for (Signal<?> s : dependencies) s.unsubscribe(this);
        dependencies.clear();
    }

    @Override
    public void close() { dispose(); }

    @Override
    public String devToolsId() {
        return id;
    }

    @Override
    public String devToolsName() {
        return name;
    }

    private void emitCreated() {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        MelsarenDevTools.emit("effect.created", "runtime", basePayload());
    }

    private void emitStarted() {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        MelsarenDevTools.emit("effect.started", "runtime", basePayload());
    }

    private void emitFinished(double durationMs, Set<Signal<?>> tracked) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("durationMs", durationMs);
        payload.put("dependencies", signalIds(tracked));
        payload.put("dependencyCount", tracked.size());
        MelsarenDevTools.emit("effect.finished", "runtime", payload);
    }

    private void emitFailed(double durationMs, Throwable error) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("durationMs", durationMs);
        payload.put("error", error);
        MelsarenDevTools.emit("effect.failed", "runtime", payload);
    }

    private Map<String, Object> basePayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("effectId", id);
        payload.put("name", name);
        return payload;
    }

    private List<String> signalIds(Set<Signal<?>> signals) {
        List<String> ids = new ArrayList<>();
        for (Signal<?> signal : signals) {
            ids.add(signal.devToolsId());
        }
        return ids;
    }

    private static double durationMs(long startedNanos) {
        return (System.nanoTime() - startedNanos) / 1_000_000.0;
    }
}
