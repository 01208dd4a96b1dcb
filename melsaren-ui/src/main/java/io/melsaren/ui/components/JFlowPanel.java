/*
 * Builds an overlay div for flow controls. Its position string becomes both a CSS modifier and a
 * data attribute, and text and element children are kept in the order they were added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** A positioned overlay panel for flow controls or toolbars. */
public final class JFlowPanel implements JvComponent {
  private String position = "top-left";
  private final List<RenderNode> children = new ArrayList<>();

  private JFlowPanel(String position) {
    this.position = position;
  }

  public static JFlowPanel at(String position) {
    return new JFlowPanel(position);
  }

  public static JFlowPanel topLeft() {
    return at("top-left");
  }

  public JFlowPanel position(String position) {
    this.position = position;
    return this;
  }

  public JFlowPanel text(String text) {
    // Null text becomes an empty text node rather than being skipped, unlike null children below.
    children.add(RenderNode.text(text == null ? "" : text));
    return this;
  }

  public JFlowPanel child(RenderNode child) {
    if (child != null) {
      children.add(child);
    }
    return this;
  }

  @Override
  public RenderNode renderNode() {
    // An empty token falls back to the top-left modifier, while data-position still carries the
    // raw value.
    String token = JComponentSupport.token(position);
    RenderNode panel = RenderNode.element("div")
        .css("j-flow-panel")
        .css("j-flow-panel--" + (token.isEmpty() ? "top-left" : token))
        .attr("data-position", position);
    for (RenderNode child : children) {
      panel.child(child);
    }
    return panel;
  }
}
