/*
 * Keeps a supplier's result in an output Signal and recomputes it whenever a signal the supplier
 * read changes. The constructor evaluates the supplier once to seed that signal. It then creates
 * an Effect whose body evaluates the supplier again and sets the signal, and that Effect runs its
 * body during construction, so the supplier runs twice at creation. Later runs come only from
 * dependency changes and are reported as invalidations. Reads go through the output signal, and
 * dispose stops the effect, leaving the last value in place.
 */
package io.melsaren.reactive;

import io.melsaren.devtools.MelsarenDevTools;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Derived value backed by an internal {@link Effect} and output {@link Signal}.
 */
public final class Computed<T> {
    private static final AtomicLong IDS = new AtomicLong();

    private final String id;
    private final String name;
    private final Signal<T> out;
    private final Effect effect;

    private Computed(String name, Supplier<T> supplier) {
        Objects.requireNonNull(supplier, "supplier");
        // Ids come from a counter shared by all computeds, so the first one is "cmp_1"; a null or
        // blank name falls back to this id.
        this.id = "cmp_" + IDS.incrementAndGet();
        this.name = (name == null || name.isBlank()) ? id : name;
        // Emitted before the first evaluation so DevTools sees the created event ahead of any
        // evaluated event.
        emitCreated();
        this.out = Signal.of(this.name + ".value", evaluate(supplier, "initial"));
        // A one-element array gives the lambda a flag it can change, since captured locals must be
        // effectively final.
        boolean[] firstRun = {true};
        this.effect = Effect.create("computed:" + this.name, () -> {
            // The first run is the one Effect's constructor makes at once; it only captures
            // dependencies, so it is not reported as an invalidation.
            boolean initialRun = firstRun[0];
            if (initialRun) {
                firstRun[0] = false;
            } else {
                emitInvalidated("dependency");
            }
            out.set(evaluate(supplier, initialRun ? "initial-effect" : "dependency"));
        });
    }

    /** Creates an anonymous computed value. */
    public static <T> Computed<T> of(Supplier<T> supplier) {
        return new Computed<>(null, supplier);
    }

    /** Creates a named computed value. */
    public static <T> Computed<T> of(String name, Supplier<T> supplier) {
        return new Computed<>(name, supplier);
    }

    /** Returns the current computed value, tracking this computed as a dependency when called inside another read context. */
    public T get() {
        // The supplier is never called here, so the value is only as fresh as the effect's last
        // run.
        return out.get();
    }

    /** Disposes this computed and stops future recomputation. */
    public void dispose() {
        // After this, out keeps whatever value the last evaluation produced.
        effect.dispose();
    }

    private T evaluate(Supplier<T> supplier, String reason) {
        long started = System.nanoTime();
        // If the supplier throws, the exception propagates and no evaluated event is emitted,
        // because emitting comes after.
        T value = supplier.get();
        emitEvaluated(reason, durationMs(started), value);
        return value;
    }

    private void emitCreated() {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        MelsarenDevTools.emit("computed.created", "runtime", basePayload());
    }

    private void emitInvalidated(String reason) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("reason", reason);
        MelsarenDevTools.emit("computed.invalidated", "runtime", payload);
    }

    private void emitEvaluated(String reason, double durationMs, T value) {
        if (!MelsarenDevTools.isEnabled()) {
            return;
        }
        Map<String, Object> payload = basePayload();
        payload.put("reason", reason);
        payload.put("durationMs", durationMs);
        payload.put("value", value);
        MelsarenDevTools.emit("computed.evaluated", "runtime", payload);
    }

    private Map<String, Object> basePayload() {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("computedId", id);
        payload.put("name", name);
        return payload;
    }

    private static double durationMs(long startedNanos) {
        // For example, 2,500,000 elapsed nanoseconds gives 2.5 ms.
        return (System.nanoTime() - startedNanos) / 1_000_000.0;
    }
}
