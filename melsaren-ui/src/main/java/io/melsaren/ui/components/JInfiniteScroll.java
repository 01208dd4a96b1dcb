/*
 * Emits a container div with a slot for content followed by a hidden sentinel div. It adds data
 * attributes for the trigger offset and disabled state, and a direction class.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Infinite scroll container with a trailing sentinel element. */
public final class JInfiniteScroll implements JvComponent {

  private int offset   = 50;
  private boolean horizontal = false;
  private boolean disable    = false;

  private JInfiniteScroll() {}

  public static JInfiniteScroll create() { return new JInfiniteScroll(); }

  public JInfiniteScroll offset(int px) { offset = px; return this; }
  public JInfiniteScroll horizontal(boolean h) { horizontal = h; return this; }
  public JInfiniteScroll disable(boolean d) { disable = d; return this; }

  @Override
  public RenderNode renderNode() {
    RenderNode wrap = RenderNode.element("div")
        .css("j-infinite-scroll")
        .attr("data-jv-component", "infinite-scroll")
        .attr("data-offset", String.valueOf(offset));

    if (horizontal) wrap.css("j-infinite-scroll--horizontal");
    // data-disable is written only when true; otherwise the attribute is absent.
    if (disable) wrap.attr("data-disable", "true");

    wrap.child(RenderNode.element("slot"));
    // The sentinel is added after the slot so it always sits at the end of the content.
    wrap.child(
        RenderNode.element("div")
            .css("j-infinite-scroll__sentinel")
            .attr("aria-hidden", "true"));
    return wrap;
  }
}
