package io.melsaren.nativeui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Describes a WebView fallback inside a native app: either a whole route (route level) or a
 * component island hosted in a native screen. It names the content origin the fallback may load,
 * the bridge actions and payload schemas it may use, the state expressions shared with it and
 * the Android permissions it needs.
 *
 * <p>Lists keep their order; null lists become empty and null entries become "", so that
 * violations() can report them instead of the constructor failing.
 */
public record MelsarenNativeFallbackPolicy(
    Scope scope,
    String contentOrigin,
    List<String> bridgeActions,
    List<String> bridgePayloadSchemas,
    List<String> stateExpressions,
    List<String> permissions
) {
    public enum Scope {
        ROUTE_LEVEL,
        COMPONENT_ISLAND
    }

    public MelsarenNativeFallbackPolicy {
        scope = scope == null ? Scope.COMPONENT_ISLAND : scope;
        contentOrigin = contentOrigin == null ? "" : contentOrigin.trim();
        bridgeActions = texts(bridgeActions);
        bridgePayloadSchemas = texts(bridgePayloadSchemas);
        stateExpressions = texts(stateExpressions);
        permissions = texts(permissions);
    }

    /**
     * The route-level fallback of the Android native-view host. It loads packaged content only and
     * grants no bridge actions or permissions.
     */
    public static MelsarenNativeFallbackPolicy androidRouteLevel() {
        return new MelsarenNativeFallbackPolicy(
            Scope.ROUTE_LEVEL, "melsaren://fallback/route", List.of(), List.of(), List.of(), List.of());
    }

    public static MelsarenNativeFallbackPolicy componentIsland(
        String contentOrigin,
        Collection<String> bridgeActions,
        Collection<String> permissions
    ) {
        return componentIsland(contentOrigin, bridgeActions, List.of(), List.of(), permissions);
    }

    public static MelsarenNativeFallbackPolicy componentIsland(
        String contentOrigin,
        Collection<String> bridgeActions,
        Collection<String> bridgePayloadSchemas,
        Collection<String> stateExpressions,
        Collection<String> permissions
    ) {
        return new MelsarenNativeFallbackPolicy(
            Scope.COMPONENT_ISLAND,
            contentOrigin,
            list(bridgeActions),
            list(bridgePayloadSchemas),
            list(stateExpressions),
            list(permissions));
    }

    public boolean componentIslandFallback() {
        return scope == Scope.COMPONENT_ISLAND;
    }

    public boolean valid() {
        return violations().isEmpty();
    }

    /**
     * The origin must be a melsaren:// or https:// origin; bridge actions must be named one by one
     * (no blank or wildcard entries); permissions must not be blank.
     */
    public List<String> violations() {
        List<String> violations = new ArrayList<>();
        String origin = contentOrigin.toLowerCase(Locale.ROOT);
        if (contentOrigin.isEmpty()) {
            violations.add("contentOrigin is required");
        } else if (!origin.startsWith("melsaren://") && !origin.startsWith("https://")) {
            violations.add("contentOrigin must be a melsaren:// or https:// origin: " + contentOrigin);
        }
        for (String action : bridgeActions) {
            if (action.isEmpty()) {
                violations.add("bridge actions must not be blank");
            } else if (action.contains("*")) {
                violations.add("bridge action must not be a wildcard: " + action);
            }
        }
        for (String permission : permissions) {
            if (permission.isEmpty()) {
                violations.add("permissions must not be blank");
            }
        }
        return List.copyOf(violations);
    }

    private static List<String> list(Collection<String> values) {
        return values == null ? List.of() : new ArrayList<>(values);
    }

    private static List<String> texts(List<String> values) {
        List<String> out = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                out.add(value == null ? "" : value.trim());
            }
        }
        return List.copyOf(out);
    }
}
