/*
 * Builds a named, immutable route guard that carries a string-keyed config map and an optional
 * delegate guard. The Builder trims and validates config keys and skips null values, and build
 * copies the entries into an unmodifiable map. canActivate consults only the delegate, refusing
 * when it refuses and allowing otherwise.
 */
package io.melsaren.router;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ClientRouteGuard implements RouteGuard {

    private final String name;
    private final Map<String, Object> config;
    private final RouteGuard serverGuard;

    private ClientRouteGuard(Builder builder) {
        this.name = normalizeName(builder.name);
        // Copies the builder's map, so config calls made on the builder after build do not change
        // this guard.
        this.config = Collections.unmodifiableMap(new LinkedHashMap<>(builder.config));
        this.serverGuard = builder.serverGuard;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    @Override
    public boolean canActivate(RouteMatch match) {
        // With no server guard set, every match is allowed; the config map plays no part in this
        // decision.
        if (serverGuard != null && !serverGuard.canActivate(match)) {
            return false;
        }
        return true;
    }

    public String name() {
        return name;
    }

    public Map<String, Object> config() {
        return config;
    }

    private static String normalizeName(String value) {
        // A null name throws NullPointerException and surrounding whitespace is dropped, so "
        // admin " becomes "admin".
        String name = Objects.requireNonNull(value, "name").trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Client route guard name must not be blank.");
        }
        return name;
    }

    public static final class Builder {
        private final String name;
        private final Map<String, Object> config = new LinkedHashMap<>();
        private RouteGuard serverGuard;

        private Builder(String name) {
            this.name = name;
        }

        public Builder config(String key, String value) {
            put(key, value);
            return this;
        }

        public Builder config(String key, boolean value) {
            put(key, value);
            return this;
        }

        public Builder config(String key, int value) {
            put(key, value);
            return this;
        }

        /**
         * Null or blank entries are dropped and the rest are trimmed, so list("roles", " a ", "",
         * null) stores ["a"]; a null array stores an empty list.
         */
        public Builder list(String key, String... values) {
            put(key, values == null
                ? List.of()
                : Arrays.stream(values)
                .filter(value -> value != null && !value.isBlank())
                .map(String::trim)
                .toList());
            return this;
        }

        public Builder serverGuard(RouteGuard guard) {
            this.serverGuard = guard;
            return this;
        }

        public ClientRouteGuard build() {
            return new ClientRouteGuard(this);
        }

        private void put(String key, Object value) {
            String normalized = Objects.requireNonNull(key, "key").trim();
            if (normalized.isEmpty()) {
                throw new IllegalArgumentException("Client route guard config key must not be blank.");
            }
            // A null value is skipped and leaves any earlier value for that key in place; a
            // repeated key replaces the old value but keeps its first position.
            if (value != null) {
                config.put(normalized, value);
            }
        }
    }
}
