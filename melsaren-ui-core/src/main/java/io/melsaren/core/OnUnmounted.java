package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Lifecycle: runs when the component is unmounted. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface OnUnmounted {}
