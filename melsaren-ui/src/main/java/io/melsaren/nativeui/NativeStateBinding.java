/*
 * Immutable binding of a template element to runtime state. The constructor trims every text field
 * to a non-null string, requires a kind and a non-blank expression, and canonicalizes the route so
 * that different spellings of one route compare equal.
 */
package io.melsaren.nativeui;

import java.util.Objects;

/**
 * Plattformneutrales Binding eines Native-Templates an Runtime-State.
 */
public final record NativeStateBinding(
    String route,
    String sourceTag,
    NativeBindingKind kind,
    String name,
    String target,
    String expression
) {
    public NativeStateBinding {
        route = normalizeRoute(route);
        sourceTag = text(sourceTag);
        kind = Objects.requireNonNull(kind, "kind");
        name = text(name);
        target = text(target);
        expression = text(expression);
        if (expression.isBlank()) {
            throw new IllegalArgumentException("expression is required");
        }
    }

    /**
     * Example trace: "#/users/?tab=1" drops the leading '#' to give "/users/?tab=1", the query cut
     * gives "/users/", and trimming the trailing slash gives "/users". Null, blank or "#/" all end
     * as "/".
     */
    private static String normalizeRoute(String value) {
        String normalized = text(value);
        if (normalized.startsWith("#/")) {
            normalized = normalized.substring(1);
        }
        int query = normalized.indexOf('?');
        if (query >= 0) {
            normalized = normalized.substring(0, query);
        }
        int hash = normalized.indexOf('#');
        if (hash >= 0) {
            normalized = normalized.substring(0, hash);
        }
        if (normalized.isBlank()) {
            return "/";
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        // The length guard keeps a lone "/" for the root, so "///" shrinks to "/" instead of
        // becoming empty.
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
