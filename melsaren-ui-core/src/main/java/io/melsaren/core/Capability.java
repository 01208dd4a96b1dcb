/*
 * Runtime-visible type annotation naming one capability; it can repeat, and the repeats are
 * grouped into Capabilities.
 */
package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a runtime capability required by this component.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(Capabilities.class)
public @interface Capability {
  String value();
  /**
   * When true, the capability is declared as not required; the default is required.
   */
  boolean optional() default false;
}
