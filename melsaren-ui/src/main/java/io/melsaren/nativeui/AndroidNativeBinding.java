package io.melsaren.nativeui;

import java.util.Objects;

/**
 * A binding placed on an Android view: the view id it writes, the Android attribute (for example
 * android:text) and the state expression that feeds it. Null texts become "" and are trimmed.
 */
public record AndroidNativeBinding(
    String route,
    String viewId,
    String sourceTag,
    NativeBindingKind kind,
    String name,
    String androidTarget,
    String expression
) {
    public AndroidNativeBinding {
        route = text(route);
        if (route.isEmpty()) {
            route = "/";
        }
        viewId = text(viewId);
        sourceTag = text(sourceTag);
        kind = Objects.requireNonNull(kind, "kind");
        name = text(name);
        androidTarget = text(androidTarget);
        expression = text(expression);
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
