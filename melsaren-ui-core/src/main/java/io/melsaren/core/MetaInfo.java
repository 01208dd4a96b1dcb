/*
 * Runtime-retained type annotation holding five head-metadata strings; each defaults to the empty
 * string, so a reader cannot tell an unset element from one set to empty.
 */
package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Head metadata for generated page signals. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MetaInfo {

    String title() default "";

    String description() default "";

    String image() default "";

    String canonical() default "";

    String robots() default "";
}
