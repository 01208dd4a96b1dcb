/*
 * Links a route to an Android layout resource. The route is normalized to a path, and the layout
 * name must be a lowercase resource name.
 */
package io.melsaren.nativeui;

public record AndroidNativeScreen(String route, String layoutName) {
    public AndroidNativeScreen {
        route = normalizeRoute(route);
        if (layoutName == null || layoutName.isBlank()) {
            throw new IllegalArgumentException("layoutName is required");
        }
        layoutName = layoutName.trim();
        if (!layoutName.matches("[a-z][a-z0-9_]*")) {
            throw new IllegalArgumentException("layoutName must be an Android layout resource name: " + layoutName);
        }
    }

    /**
     * Drops a #/ hash prefix, any query or fragment, and trailing slashes, then adds a leading
     * slash if needed. So #/users/42?tab=a gives /users/42, settings/ gives /settings, null gives
     * /, and #settings gives / because cutting the fragment leaves nothing.
     */
    private static String normalizeRoute(String value) {
        String normalized = value == null ? "" : value.trim();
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
        if (normalized.isEmpty()) {
            return "/";
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
