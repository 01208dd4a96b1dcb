/*
 * Builds a status overlay that holds a JSpinner sized and colored like the overlay, plus an
 * optional text label. When not showing, the overlay stays in the markup but is hidden.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Overlay spinner with an optional label; hidden unless showing. */
public final class JInnerLoading implements JvComponent {

  private boolean showing = false;
  private String label    = "";
  private String color    = "primary";
  private int size        = 42;

  private JInnerLoading() {}

  public static JInnerLoading create() { return new JInnerLoading(); }

  public JInnerLoading showing(boolean s) { showing = s; return this; }
  public JInnerLoading label(String l) { label = l; return this; }
  public JInnerLoading color(String c) { color = c; return this; }
  public JInnerLoading size(int px) { size = px; return this; }

  @Override
  public RenderNode renderNode() {
    // An empty label falls back to "Loading" as the accessible name, but no visible label span is
    // added in that case.
    RenderNode overlay = RenderNode.element("div")
        .css("j-inner-loading")
        .css("j-inner-loading--" + color)
        .attr("data-jv-component", "inner-loading")
        .attr("role", "status")
        .attr("aria-live", "polite")
        .attr("aria-label", label.isEmpty() ? "Loading" : label);

    // Hiding uses both a hidden class and the hidden attribute.
    if (!showing) overlay.css("j-inner-loading--hidden").attr("hidden", "");

    // The spinner receives the same size and color values as the overlay.
    overlay.child(JSpinner.create().size(size).color(color).renderNode());

    if (!label.isEmpty()) {
      overlay.child(
          RenderNode.element("span")
              .css("j-inner-loading__label")
              .textChild(label));
    }
    return overlay;
  }
}
