package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a component as a store, like {@link Service} but with a persist flag.
 *
 *  <pre>
 *  @Store(persist = true)
 *  public class UserStore extends Component {
 *      @State User current;
 *      public void logout() { ... }
 *  }
 *  </pre> */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Store {
    /** Optional explicit id; empty when not given. */
    String value() default "";

    /** Whether the store's state is persisted. Default false. */
    boolean persist() default false;
}
