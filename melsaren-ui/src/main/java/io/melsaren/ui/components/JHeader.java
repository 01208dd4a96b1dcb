/*
 * Works like the footer builder but emits a header element with role banner, always adds a color
 * modifier class, and starts elevated by default. Reveal support writes a data flag together with
 * the scroll offset.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Page header — top chrome. Renders a {@code <header>} with reveal support. */
public final class JHeader implements JvComponent {

  private final List<RenderNode> children = new ArrayList<>();
  private boolean elevated = true;
  private boolean bordered = false;
  private boolean reveal = false;
  private int revealOffset = 250;  // px scroll threshold before reveal
  private int heightHint  = -1;    // CSS min-height in px; -1 = not set
  private boolean visible = true;
  /**
   * Unlike the footer, this value is appended without a blank check, so it always produces a
   * j-header--<color> class.
   */
  private String color    =
      "primary" 



  ;

  private JHeader() {}

  public static JHeader create() { return new JHeader(); }

  public JHeader elevated(boolean e) { elevated = e; return this; }
  public JHeader bordered(boolean b) { bordered = b; return this; }
  public JHeader reveal(boolean r) { reveal = r; return this; }
  public JHeader revealOffset(int px) { revealOffset = px; return this; }
  public JHeader heightHint(int px) { heightHint = px; return this; }
  public JHeader visible(boolean v) { visible = v; return this; }
  public JHeader color(String c) { color = c; return this; }

  /**
   * Renders the component immediately, so later changes to it are not reflected.
   */
  public JHeader child(JvComponent child) { children.add(child.renderNode()); return this; }
  public JHeader child(RenderNode child) { children.add(child); return this; }

  @Override
  public RenderNode renderNode() {
    RenderNode header = RenderNode.element("header")
        .css("j-header")
        .css("j-header--" + color)
        .attr("role", "banner");

    if (elevated) header.css("j-header--elevated");
    if (bordered) header.css("j-header--bordered");
    // The offset is emitted only when reveal is on; changing revealOffset alone does not change
    // the markup.
    if (reveal) {
      header.css("j-header--reveal")
            .attr("data-reveal", "true")
            .attr("data-reveal-offset", String.valueOf(revealOffset));
    }
    if (!visible) header.css("j-header--hidden").attr("aria-hidden", "true");
    // Only a positive hint writes a min-height style. Example: 72 gives min-height:72px.
    if (heightHint > 0) header.attr("style", "min-height:" + heightHint + "px");

    // With no children, a slot element stands in for content.
    if (children.isEmpty()) {
      header.child(RenderNode.element("slot"));
    } else {
      for (RenderNode c : children) header.child(c);
    }
    return header;
  }
}
