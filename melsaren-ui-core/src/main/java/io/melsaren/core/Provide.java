package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Provide/inject: marks a method or field whose value a component
 *  publishes into a channel for descendants.
 *
 *  <pre>
 *  public class AppShell extends Component {
 *      @Provide
 *      public String brand() { return "Acme"; }
 *  }
 *  </pre> */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Provide {
    /** Optional channel key; {@code Void.class} when not given. */
    Class<?> value() default Void.class;
}
