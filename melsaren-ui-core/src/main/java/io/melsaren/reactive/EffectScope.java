package io.melsaren.reactive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

/**
 * Owns effects created inside a {@code run} block; {@link #stop()} cleans them all up.
 * Nested scopes are stopped when the parent stops.
 */
public final class EffectScope implements AutoCloseable {
    /**
     * Per-thread stack: a scope only captures effects created on the thread running it.
     */
    private static final ThreadLocal<Deque<EffectScope>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final List<Effect> effects = new ArrayList<>();
    private final List<EffectScope> children = new ArrayList<>();
    private final EffectScope parent;
    private boolean active = true;

    public EffectScope() {
        // The parent is the scope whose run is active at construction, not the one active when
        // this scope's run is later called.
        this.parent = STACK.get().peek();
        if (parent != null) parent.children.add(this);
    }

    /** Runs the body so that any effects created inside are owned by this scope. */
    public <R> R run(Supplier<R> body) {
        if (!active) throw new IllegalStateException("Scope already stopped");
        STACK.get().push(this);
        try {
            return body.get();
        } finally {
            // Popped in finally so a throwing body leaves the stack balanced.
            STACK.get().pop();
        }
    }

    public void run(Runnable body) {
        run(() -> { body.run(); return null; });
    }

    /** Stops every effect in this scope and stops all child scopes. */
    public void stop() {
        // Idempotent; later calls do nothing.
        if (!active) return;
        active = false;
        for (Effect e : effects) e.dispose();
        effects.clear();
        for (EffectScope c : children) c.stop();
        children.clear();
        // While the parent is stopping it clears its own list after iterating.
        if (parent != null && parent.active) parent.children.remove(this);
    }

    @Override
    public void close() { stop(); }

    public boolean isActive() { return active; }
    public int size() { return effects.size(); }

    // called by Effect on construction
    static void registerEffect(Effect effect) {
        EffectScope current = STACK.get().peek();
        // Effects created with no scope on the stack, or after the current scope stopped inside
        // its own run, belong to no scope.
        if (current != null && current.active) current.effects.add(effect);
    }
}
