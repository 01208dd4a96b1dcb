package io.melsaren.reactive;

/** Internal callback contract for reactive nodes such as effects and computeds. */
interface ReactiveNode {
    /** Marks the node as stale or eagerly re-runs it, depending on the implementation. */
    void invalidate();

    /** Stable DevTools identifier for this node. */
    default String devToolsId() {
        // The default is the same for every instance of a class; Effect overrides it with a
        // per-instance id.
        return getClass().getName();
    }

    /** Human-readable DevTools label for this node. */
    default String devToolsName() {
        return getClass().getSimpleName();
    }
}
