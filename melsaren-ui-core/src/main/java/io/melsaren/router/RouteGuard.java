package io.melsaren.router;

/** Guard: may this route be activated? (Auth, role checks.) */
@FunctionalInterface
public interface RouteGuard {

    boolean canActivate(RouteMatch match);

    /**
     * Shortcut to start building a named ClientRouteGuard.
     */
    static ClientRouteGuard.Builder client(String name) {
        return ClientRouteGuard.builder(name);
    }
}
