package io.melsaren.template;

/** Single template function, e.g. {@code formatDate(value, format)}. */
@FunctionalInterface
public interface TemplateFunction {
    /** @param args arguments provided in the template (already evaluated) */
    Object apply(Object... args);
}
