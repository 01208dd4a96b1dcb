package io.melsaren.nativeui;

/**
 * How a template value reaches a native view: a directive (model, if, show), a text
 * interpolation, or a bound attribute such as :label.
 */
public enum NativeBindingKind {
    DIRECTIVE,
    INTERPOLATION,
    BOUND_ATTRIBUTE
}
