/*
 * Emits a form element that always carries a method and a single slot child for its content,
 * adding id and action only when they are set.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Wrapper that emits {@code <form class="j-form">}. */
public final class JForm implements JvComponent {
  private String id       = "";
  private String action   = "";
  /**
   * Written as given, with no check on its value.
   */
  private String method   = "post";
  /**
   * Defaults to true, which writes novalidate="true" and so turns off the browser's built-in
   * constraint validation on submit.
   */
  private boolean novalidate = true;

  private JForm() {}

  public static JForm create() { return new JForm(); }

  public JForm id(String i) { id = i; return this; }
  public JForm action(String a) { action = a; return this; }
  public JForm method(String m) { method = m; return this; }
  public JForm novalidate(boolean n) { novalidate = n; return this; }

  @Override
  public RenderNode renderNode() {
    RenderNode form = RenderNode.element("form")
        .css("j-form")
        .attr("method", method);

    if (!id.isEmpty()) form.attr("id", id);
    if (!action.isEmpty()) form.attr("action", action);
    if (novalidate) form.attr("novalidate", "true");

    form.child(RenderNode.element("slot"));
    return form;
  }
}
