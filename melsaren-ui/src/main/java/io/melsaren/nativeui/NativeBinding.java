package io.melsaren.nativeui;

import java.util.Objects;

/**
 * One binding of a native node as written in the template. Null texts become "" and are trimmed;
 * a blank expression is allowed here and dropped later by the binding compiler.
 */
public record NativeBinding(
    NativeBindingKind kind,
    String name,
    String target,
    String expression
) {
    public NativeBinding {
        kind = Objects.requireNonNull(kind, "kind");
        name = text(name);
        target = text(target);
        expression = text(expression);
    }

    private static String text(String value) {
        return value == null ? "" : value.trim();
    }
}
