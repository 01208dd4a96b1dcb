/*
 * Runtime-retained type annotation carrying a required name plus optional routes class, store
 * classes, boot classes and a lazy flag; routes uses Void.class as its default.
 */
package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Optional apt input for a generated [MelsarenBoot] module. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MelsarenModule {

    String name();

    Class<?> routes() default Void.class;

    Class<?>[] stores() default {};

    Class<?>[] boot() default {};

    boolean lazy() default false;
}
