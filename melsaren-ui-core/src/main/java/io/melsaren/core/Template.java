package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method that renders the component's template. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface Template {
    /** Optional path to a template file; empty when not given. */
    String value() default "";
}
