/*
 * Compiles a route path into an anchored regex once, at build time, and matches URLs against it to
 * produce a RouteMatch with decoded path parameters and query values. Paths use ':name' for one
 * segment and '*' for any remainder; routes with neither are marked exact and expose a normalized
 * path for Router's direct lookup. URLs go through pathOnly before matching, so query strings and
 * trailing slashes do not affect which route matches.
 */
package io.melsaren.router;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Declarative route: path pattern + handler + guards. */
public final class Route {

    private final String path;
    private final Pattern pattern;
    private final List<String> paramNames;
    private final Object handler;
    private final List<RouteGuard> guards;
    private final String title;
    private final List<String> permissions;
    private final boolean exact;
    /**
     * Uses the same normalization as incoming URLs, so an exact route's key equals pathOnly of any
     * URL it matches.
     */
    private final String normalizedPath;

    private Route(Builder builder) {
        this.path = builder.path;
        this.handler = builder.handler;
        this.guards = List.copyOf(builder.guards);
        this.title = builder.title;
        this.permissions = List.copyOf(builder.permissions);
        this.normalizedPath = normalizePath(builder.path);

        // compile :param segments and '*' into a regex
        List<String> names = new ArrayList<>();
        StringBuilder re = new StringBuilder("^");
        boolean hasDynamicSegment = false;
        // For example, /users/:id compiles to ^/users/([^/]+)/?$ with users quoted, and records id
        // as the first parameter name.
        for (String seg : builder.path.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            re.append("/");
            if (seg.equals("*")) {
                hasDynamicSegment = true;
                re.append(".*");
            } else if (seg.startsWith(":")) {
                hasDynamicSegment = true;
                names.add(seg.substring(1));
                re.append("([^/]+)");
            } else {
                // Quoting keeps characters such as '.' or '+' in static segments literal.
                re.append(Pattern.quote(seg));
            }
        }
        // A length of 1 means only '^' was written because the path had no segments, as with / or
        // an empty string; the pattern then accepts the root path.
        if (re.length() == 1) {
            re.append("/?");
        }
        re.append("/?$");
        this.pattern = Pattern.compile(re.toString());
        this.paramNames = Collections.unmodifiableList(names);
        this.exact = !hasDynamicSegment;
    }

    public String path() {
        return path;
    }

    public Object handler() {
        return handler;
    }

    public String title() {
        return title;
    }

    public List<String> permissions() {
        return permissions;
    }

    public List<RouteGuard> guards() {
        return guards;
    }

    boolean exact() {
        return exact;
    }

    String normalizedPath() {
        return normalizedPath;
    }

    public RouteMatch match(String url) {
        String p = pathOnly(url);
        Matcher m = pattern.matcher(p);
        if (!m.matches()) return null;

        Map<String, String> params = new LinkedHashMap<>();
        // Values are decoded after matching, so /users/a%20b matches on the raw text and yields id
        // = "a b".
        for (int i = 0; i < paramNames.size(); i++) {
            // group(0) is the whole match, params start at group(1)
            params.put(paramNames.get(i), decode(m.group(i + 1)));
        }
        return new RouteMatch(this, params, parseQuery(url));
    }

    // url -> path only, strips query
    static String pathOnly(String url) {
        // Null or blank URLs resolve as the root path.
        String p = (url == null || url.isBlank()) ? "/" : url;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        return normalizePath(p);
    }

    static String normalizePath(String path) {
        String p = (path == null || path.isBlank()) ? "/" : path;
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        // A missing leading slash is added and trailing slashes are trimmed, so about/ becomes
        // /about while / stays /.
        if (!p.startsWith("/")) p = "/" + p;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static Map<String, String> parseQuery(String u) {
        // Null gives an empty immutable map, while a URL without '?' gives an empty mutable one.
        if (u == null) return Map.of();
        int q = u.indexOf('?');
        if (q < 0) return new LinkedHashMap<>();
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : u.substring(q + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A key without '=' maps to an empty string, and a repeated key keeps its last value,
            // so ?a&b=1&b=2 gives a = "" and b = "2".
            if (eq < 0) out.put(decode(pair), "");
            else out.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space, in path parameters as well as in query
            // values.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed escapes are kept as they were given.
            return s;
        }
    }

    public static Builder builder(String path) {
        return new Builder(path);
    }

    public static final class Builder {
        private final String path;
        private Object handler;
        private final List<RouteGuard> guards = new ArrayList<>();
        private String title = "";
        private final List<String> permissions = new ArrayList<>();

        Builder(String path) {
            this.path = path;
        }

        public Builder handler(Object h) {
            this.handler = h;
            return this;
        }

        public Builder guard(RouteGuard g) {
            this.guards.add(g);
            return this;
        }

        public Builder title(String t) {
            this.title = t;
            return this;
        }

        public Builder permission(String p) {
            this.permissions.add(p);
            return this;
        }

        public Route build() {
            return new Route(this);
        }
    }
}
