/*
 * Collects child render nodes and boolean styling flags, then emits a footer element with role
 * contentinfo whose modifier classes and attributes follow those flags. With no children it
 * renders a single slot element instead.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Page footer — site footer chrome. Renders a {@code <footer>}. */
public final class JFooter implements JvComponent {

  private final List<RenderNode> children = new ArrayList<>();
  private boolean elevated = false;
  private boolean bordered = false;
  private boolean reveal = false;
  private int heightHint = -1;
  private boolean visible = true;
  /**
   * A blank value means no color modifier class is added.
   */
  private String color =
      "" 


  ;

  private JFooter() {}

  public static JFooter create() { return new JFooter(); }

  public JFooter elevated(boolean e) { elevated = e; return this; }
  public JFooter bordered(boolean b) { bordered = b; return this; }
  public JFooter reveal(boolean r) { reveal = r; return this; }
  public JFooter heightHint(int px) { heightHint = px; return this; }
  public JFooter visible(boolean v) { visible = v; return this; }
  public JFooter color(String c) { color = c; return this; }

  /**
   * The component is rendered at the moment it is added, so later changes to it do not reach this
   * footer.
   */
  public JFooter child(JvComponent child) { children.add(child.renderNode()); return this; }
  public JFooter child(RenderNode child) { children.add(child); return this; }

  @Override
  public RenderNode renderNode() {
    RenderNode footer = RenderNode.element("footer")
        .css("j-footer")
        .attr("role", "contentinfo");

    if (!color.isBlank()) footer.css("j-footer--" + color);
    if (elevated) footer.css("j-footer--elevated");
    if (bordered) footer.css("j-footer--bordered");
    if (reveal) footer.css("j-footer--reveal").attr("data-reveal", "true");
    // Hidden footers keep their markup but get a hidden class and aria-hidden.
    if (!visible) footer.css("j-footer--hidden").attr("aria-hidden", "true");
    // Only a positive hint writes an inline min-height; the default -1 and zero leave it unset.
    // Example: 64 gives style min-height:64px.
    if (heightHint > 0) footer.attr("style", "min-height:" + heightHint + "px");

    if (children.isEmpty()) {
      footer.child(RenderNode.element("slot"));
    } else {
      for (RenderNode c : children) footer.child(c);
    }
    return footer;
  }
}
