package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares a reactive field. */
@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
public @interface State {}
