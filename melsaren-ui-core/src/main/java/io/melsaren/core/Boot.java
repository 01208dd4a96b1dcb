package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a boot file for discovery. The order defaults to 100.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Boot {
    /**
     * Boot files that leave this unset all share the value 100.
     */
    int order() default 100;
    /** Optional modes the boot file should run in. Empty = all. */
    String[] modes() default {};
}
