package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java class as a Melsaren component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
    /** Optional tag name override. */
    String value() default "";
    /** Inline template HTML. */
    String template() default "";
    /** Scoped style CSS. */
    String style() default "";
    /** Component classes imported by this component. */
    Class<?>[] imports() default {};
}
