/*
 * Pairs a matched Route with its path parameters and query values, both exposed as read-only views
 * of the maps passed in.
 */
package io.melsaren.router;

import java.util.Collections;
import java.util.Map;

/** The result of resolving a URL to a route: matched route + params + query. */
public final class RouteMatch {

    private final Route route;
    private final Map<String, String> params;
    private final Map<String, String> query;

    public RouteMatch(Route route, Map<String, String> params, Map<String, String> query) {
        this.route = route;
        this.params = Collections.unmodifiableMap(params);
        this.query = Collections.unmodifiableMap(query);
    }

    public Route route() {
        return route;
    }

    public Map<String, String> params() {
        return params;
    }

    public Map<String, String> query() {
        return query;
    }

    /**
     * Returns null when the route declares no parameter of that name.
     */
    public String param(String name) {
        return params.get(name);
    }
}
