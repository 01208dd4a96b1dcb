package io.melsaren.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field bound to a named child component, so a parent can call
 *  methods on the child or read its state.
 *
 *  <pre>
 *  public class Page extends Component {
 *      @Ref("card") UserCard card;
 *      public void useIt() { card.formatLabel(); }
 *  }
 *  </pre> */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ref {
    /** Name of the child component this ref points at. */
    String value();
}
