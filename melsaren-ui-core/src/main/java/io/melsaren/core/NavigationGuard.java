package io.melsaren.core;

/** Route guard invoked before each navigation with the target and the current route. */
@FunctionalInterface
public interface NavigationGuard {
    /**
     * Called with the target route first and the current route second.
     */
    Object beforeEach(Composables.RouteContext to, Composables.RouteContext from);
}
