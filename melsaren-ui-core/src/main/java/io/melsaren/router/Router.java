/*
 * Resolves a URL to the first registered route whose pattern matches, falling back to the notFound
 * route if one is set. Exact routes are also indexed by path, and results sit in a small cache
 * that add and notFound clear. navigate runs the route's guards in order, then sets current and
 * notifies listeners.
 */
package io.melsaren.router;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Declarative router. */
public final class Router {

    private static final int RESOLVE_CACHE_LIMIT = 256;

    private record IndexedRoute(int index, Route route) {}

    private final List<Route> routes = new ArrayList<>();
    private final Map<String, IndexedRoute> exactRoutes = new LinkedHashMap<>();
    /**
     * Access order plus removeEldestEntry makes this a least-recently-used cache of at most 256
     * entries, keyed by the full URL including its query string.
     */
    private final Map<String, RouteMatch> resolveCache = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, RouteMatch> eldest) {
            return size() > RESOLVE_CACHE_LIMIT;
        }
    };
    private final List<Consumer<RouteMatch>> listeners = new ArrayList<>();
    private Route notFound;
    private RouteMatch current;
    private int earliestDynamicIndex = Integer.MAX_VALUE;

    public Router add(Route r) {
        int index = routes.size();
        routes.add(r);
        if (r.exact()) {
            // putIfAbsent keeps the first route registered for a path, which is the same route the
            // linear scan would pick.
            exactRoutes.putIfAbsent(r.normalizedPath(), new IndexedRoute(index, r));
        } else {
            earliestDynamicIndex = Math.min(earliestDynamicIndex, index);
        }
        resolveCache.clear();
        return this;
    }

    public Router notFound(Route r) {
        this.notFound = r;
        resolveCache.clear();
        return this;
    }

    public Router onChange(Consumer<RouteMatch> l) {
        listeners.add(l);
        return this;
    }

    public RouteMatch current() {
        return current;
    }

    public RouteMatch resolve(String url) {
        String cacheKey = url == null ? "/" : url;
        synchronized (resolveCache) {
            RouteMatch cached = resolveCache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }

        // Resolution runs outside the lock; a null result, possible only when nothing matches and
        // no notFound route is set, is not cached.
        RouteMatch resolved = resolveUncached(url);
        if (resolved != null) {
            synchronized (resolveCache) {
                resolveCache.put(cacheKey, resolved);
            }
        }
        return resolved;
    }

    private RouteMatch resolveUncached(String url) {
        String path = Route.pathOnly(url);
        IndexedRoute exact = exactRoutes.get(path);
        // The shortcut applies only when no dynamic route was added before the exact one, since an
        // earlier dynamic route would win the linear scan.
        if (exact != null && exact.index() < earliestDynamicIndex) {
            RouteMatch match = exact.route().match(url);
            if (match != null) {
                return match;
            }
        }

        for (Route r : routes) {
            RouteMatch m = r.match(url);
            if (m != null) {
                return m;
            }
        }
        if (notFound != null) {
            RouteMatch m = notFound.match(url);
            // If the notFound pattern does not fit the URL, a match with empty params and query is
            // returned instead.
            return m != null ? m : new RouteMatch(notFound, Map.of(), Map.of());
        }
        return null;
    }

    /** Navigates to {@code url}. Fires listeners only on successful navigation. Returns whether navigation succeeded. */
    public boolean navigate(String url) {
        RouteMatch m = resolve(url);
        if (m == null) {
            return false;
        }
        for (RouteGuard g : m.route().guards()) {
            // Any refusing guard stops navigation before current changes or listeners run.
            if (!g.canActivate(m)) {
                return false;
            }
        }
        current = m;
        for (Consumer<RouteMatch> l : listeners) {
            l.accept(m);
        }
        return true;
    }
}
