/*
 * Describes one route: its path, page class, module, layout, guards and keep-alive flag. Each
 * shorter constructor delegates to the canonical one, filling in empty strings, no guards and
 * keepAlive false.
 */
package io.melsaren.core;

import io.melsaren.router.RouteGuard;

import java.util.List;

/** A compiled route descriptor. */
public record Route(String path, Class<?> page, String module, String layout, List<RouteGuard> guards, boolean keepAlive) {
    /**
     * A null guard list becomes empty, so the guards field is never null.
     */
    public Route {
        guards = guards == null ? List.of() : List.copyOf(guards);
    }

    public Route(String path, Class<?> page, String module, String layout, List<RouteGuard> guards) {
        this(path, page, module, layout, guards, false);
    }

    public Route(String path, Class<?> page, String module) {
        this(path, page, module, "", List.of(), false);
    }

    public Route(String path, Class<?> page) {
        this(path, page, "", "", List.of(), false);
    }

    public Route(String path, Class<?> page, String module, String layout) {
        this(path, page, module, layout, List.of(), false);
    }
}
