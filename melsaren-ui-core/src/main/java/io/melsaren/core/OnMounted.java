package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Lifecycle: runs after the component is mounted. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface OnMounted {}
