/*
 * Records where a component fallback island sits, by route, view id, source tag and markup,
 * together with the policy that governs it. Every convenience constructor builds that policy
 * through componentIsland, filling omitted collections with empty lists and leaving source markup
 * empty when it is not given. The compact constructor normalizes route, view id, tag and markup,
 * supplies a default policy for null, and rejects any policy that is not a valid component-island
 * policy. Because withRoute also goes through that constructor, each instance has passed these
 * checks.
 */
package io.melsaren.nativeui;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Component fallback island boundary, sourced from {@code <j-component>} by default.
 */
public record MelsarenNativeFallbackIsland(
    String route,
    String viewId,
    String sourceTag,
    String sourceMarkup,
    MelsarenNativeFallbackPolicy policy
) {
    public MelsarenNativeFallbackIsland(String route, String viewId, String sourceTag, MelsarenNativeFallbackPolicy policy) {
        this(route, viewId, sourceTag, "", policy);
    }

    /**
     * Leaves source markup empty and passes no payload schemas and no state expressions.
     */
    public MelsarenNativeFallbackIsland(
        String route,
        String viewId,
        String sourceTag,
        String contentOrigin,
        Collection<String> bridgeActions,
        Collection<String> permissions
    ) {
        this(route, viewId, sourceTag, "", contentOrigin, bridgeActions, List.of(), List.of(), permissions);
    }

    public MelsarenNativeFallbackIsland(
        String route,
        String viewId,
        String sourceTag,
        String sourceMarkup,
        String contentOrigin,
        Collection<String> bridgeActions,
        Collection<String> permissions
    ) {
        this(route, viewId, sourceTag, sourceMarkup, contentOrigin, bridgeActions, List.of(), List.of(), permissions);
    }

    /**
     * Supplies an empty payload-schema list, so the given state expressions land in the state
     * position of componentIsland.
     */
    public MelsarenNativeFallbackIsland(
        String route,
        String viewId,
        String sourceTag,
        String sourceMarkup,
        String contentOrigin,
        Collection<String> bridgeActions,
        Collection<String> stateExpressions,
        Collection<String> permissions
    ) {
        this(route, viewId, sourceTag, sourceMarkup, contentOrigin, bridgeActions, List.of(), stateExpressions, permissions);
    }

    public MelsarenNativeFallbackIsland(
        String route,
        String viewId,
        String sourceTag,
        String sourceMarkup,
        String contentOrigin,
        Collection<String> bridgeActions,
        Collection<String> bridgePayloadSchemas,
        Collection<String> stateExpressions,
        Collection<String> permissions
    ) {
        this(
            route,
            viewId,
            sourceTag,
            sourceMarkup,
            MelsarenNativeFallbackPolicy.componentIsland(
                contentOrigin,
                bridgeActions,
                bridgePayloadSchemas,
                stateExpressions,
                permissions));
    }

    /**
     * Normalizes route, view id, tag and markup first, since the default policy's origin is
     * derived from the validated view id.
     */
    public MelsarenNativeFallbackIsland {
        route = normalizeRoute(route);
        viewId = requireResourceName(viewId, "viewId");
        // A null or blank tag defaults to "j-component"; otherwise it is trimmed and lowercased,
        // e.g. " J-Chart " becomes "j-chart".
        sourceTag = sourceTag == null || sourceTag.trim().isBlank() ? "j-component" : sourceTag.trim().toLowerCase(Locale.ROOT);
        sourceMarkup = sourceMarkup == null ? "" : sourceMarkup.trim();
        // A null policy is replaced by a component-island policy with the default origin and two
        // empty lists.
        policy = policy == null
            ? MelsarenNativeFallbackPolicy.componentIsland(defaultOrigin(viewId), List.of(), List.of())
            : Objects.requireNonNull(policy, "policy");
        // Both checks apply to supplied and defaulted policies, and the invalid case lists the
        // policy's violations in the message.
        if (!policy.componentIslandFallback()) {
            throw new IllegalArgumentException("component fallback island requires a component fallback policy");
        }
        if (!policy.valid()) {
            throw new IllegalArgumentException("component fallback island policy is invalid: " + policy.violations());
        }
    }

    /**
     * Rebuilds through the compact constructor, so the new route is normalized and the existing
     * policy, including its origin, is revalidated unchanged.
     */
    public MelsarenNativeFallbackIsland withRoute(String route) {
        return new MelsarenNativeFallbackIsland(route, viewId, sourceTag, sourceMarkup, policy);
    }

    public String contentOrigin() {
        return policy.contentOrigin();
    }

    public boolean valid() {
        return policy.valid();
    }

    /**
     * Strips a leading "#" before "/", then any query and fragment, adds a leading slash and trims
     * trailing ones, e.g. "#/orders/?tab=1" gives "/orders" and "orders#top" gives "/orders".
     */
    private static String normalizeRoute(String value) {
        var normalized = value == null ? "" : value.trim();
        if (normalized.startsWith("#/")) {
            normalized = normalized.substring(1);
        }
        var query = normalized.indexOf('?');
        if (query >= 0) {
            normalized = normalized.substring(0, query);
        }
        var hash = normalized.indexOf('#');
        if (hash >= 0) {
            normalized = normalized.substring(0, hash);
        }
        // Anything that empties out, including null, "#/" or "?x", becomes the root route.
        if (normalized.isBlank()) {
            return "/";
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        // The length check keeps the root "/" from being trimmed to an empty string.
        while (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String requireResourceName(String value, String field) {
        var normalized = value == null ? "" : value.trim();
        // Requires a lowercase letter followed by lowercase letters, digits or underscores after
        // trimming, so " main " passes while "Main" and "main-view" throw; null is reported as
        // "null".
        if (!normalized.matches("[a-z][a-z0-9_]*")) {
            throw new IllegalArgumentException(field + " must be an Android resource name: " + value);
        }
        return normalized;
    }

    private static String defaultOrigin(String viewId) {
        return "melsaren://fallback/component/" + viewId;
    }
}
