package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field as a component input. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface Prop {
    /**
     * Defaults to false, so a field is optional unless it is marked.
     */
    boolean required() default false;
    /** Default value used when no binding is supplied. */
    String defaultValue() default "";
}
