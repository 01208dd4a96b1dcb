/*
 * Renders a button of type button holding a single icon, with an optional color modifier,
 * aria-label and disabled state.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Icon-only button. */
public final class JIconButton implements JvComponent {
  private final String icon;
  private String color      = "";
  private String label      = "";   // aria-label
  private boolean disabled  = false;

  private JIconButton(String icon) { this.icon = icon; }

  public static JIconButton of(String icon) { return new JIconButton(icon); }

  public JIconButton color(String c) { color = c; return this; }
  public JIconButton label(String l) { label = l; return this; }
  public JIconButton disabled(boolean d) { disabled = d; return this; }

  @Override
  public RenderNode renderNode() {
    RenderNode btn = RenderNode.element("button")
        .css("j-icon-button")
        .attr("type", "button");
    if (!color.isEmpty()) btn.css("j-icon-button--" + color);
    if (!label.isEmpty()) btn.attr("aria-label", label);
    if (disabled) btn.attr("disabled", "disabled");
    // The icon comes from the JIcon in the icons package, not the same-named class in this
    // package, and the name is passed through as given.
    btn.child(io.melsaren.ui.icons.JIcon.of(icon).renderNode());
    return btn;
  }
}
