package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Config marker preserving page instances (form fields, scroll, and injected
 * state). This records metadata only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface KeepAlive {

    /**
     * Runtime retention keeps this readable by reflection; the value is -1 when max is omitted.
     */
    int max() default -1;
}
