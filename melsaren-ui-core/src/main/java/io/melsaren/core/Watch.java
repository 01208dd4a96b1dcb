package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Watches a reactive expression and invokes the annotated method when it changes. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface Watch {
    /** Reactive path to watch, e.g. "currentUser" or "user.profile.name". */
    String value();
    /** If true, fires immediately with the initial value. */
    boolean immediate() default false;
    /** If true, deep-watches nested object changes. */
    boolean deep() default false;
}
