package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stylesheet attached to a component. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface Style {
    /** Path of the stylesheet. */
    String value();
}
