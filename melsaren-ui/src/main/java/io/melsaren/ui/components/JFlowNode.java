/*
 * Describes one diagram node with an id, label, type, color, position and size, and renders it as
 * a translated div with connection handles. Setters chain and only store values; renderNode reads
 * them all at once. The package-level accessors expose the geometry and color that JFlowMiniMap
 * reads to place and tint its miniature rects.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A flow diagram node. */
public final class JFlowNode implements JvComponent {
  private final String id;
  private String label = "";
  private String type = "default";
  private String color = "";
  private int x = 0;
  private int y = 0;
  private int width = 160;
  private int height = 48;
  private boolean selected = false;
  private boolean draggable = true;
  private boolean connectable = true;
  private final List<RenderNode> children = new ArrayList<>();

  private JFlowNode(String id, String label) {
    // The id is mandatory because it is written to data-node-id, both here and in the mini map.
    this.id = Objects.requireNonNull(id, "id");
    this.label = label == null ? "" : label;
  }

  public static JFlowNode of(String id, String label) {
    return new JFlowNode(id, label);
  }

  /**
   * The input and output types decide which handles are drawn: an input node gets only a source
   * handle, and an output node gets only a target handle.
   */
  public static JFlowNode input(String id, String label) {
    return of(id, label).type("input");
  }

  public static JFlowNode output(String id, String label) {
    return of(id, label).type("output");
  }

  public JFlowNode label(String label) {
    this.label = label == null ? "" : label;
    return this;
  }

  public JFlowNode type(String type) {
    // A type that hasText rejects falls back to "default".
    this.type = JComponentSupport.hasText(type) ? type : "default";
    return this;
  }

  public JFlowNode color(String color) {
    this.color = color;
    return this;
  }

  public JFlowNode position(int x, int y) {
    this.x = x;
    this.y = y;
    return this;
  }

  public JFlowNode size(int width, int height) {
    // Sizes are clamped to at least 1px, so bounds built from nodes always have a positive extent.
    this.width = Math.max(1, width);
    this.height = Math.max(1, height);
    return this;
  }

  public JFlowNode selected(boolean selected) {
    this.selected = selected;
    return this;
  }

  public JFlowNode selected() {
    return selected(true);
  }

  public JFlowNode draggable(boolean draggable) {
    this.draggable = draggable;
    return this;
  }

  public JFlowNode connectable(boolean connectable) {
    this.connectable = connectable;
    return this;
  }

  /**
   * Null children are ignored. Any added child replaces the plain label text at render time.
   */
  public JFlowNode child(RenderNode child) {
    if (child != null) {
      children.add(child);
    }
    return this;
  }

  String id() {
    return id;
  }

  String color() {
    return color;
  }

  int x() {
    return x;
  }

  int y() {
    return y;
  }

  int width() {
    return width;
  }

  int height() {
    return height;
  }

  @Override
  public RenderNode renderNode() {
    // The CSS modifier uses the token form of the type, while data-node-type keeps the raw string.
    // An empty token falls back to the default modifier.
    String typeToken = JComponentSupport.token(type);
    RenderNode node = RenderNode.element("div")
        .css("j-flow-node")
        .css("j-flow-node--" + (typeToken.isEmpty() ? "default" : typeToken))
        .attr("role", "button")
        .attr("tabindex", "0")
        .attr("data-node-id", id)
        .attr("data-node-type", type)
        .attr("data-x", String.valueOf(x))
        .attr("data-y", String.valueOf(y))
        .attr("data-width", String.valueOf(width))
        .attr("data-height", String.valueOf(height))
        .attr("data-draggable", String.valueOf(draggable))
        .attr("data-connectable", String.valueOf(connectable))
        .style("transform", "translate(" + x + "px, " + y + "px)")
        .style("width", width + "px")
        .style("min-height", height + "px");
    if (selected) {
      node.css("j-flow-node--selected").attr("aria-selected", "true");
    }
    JComponentSupport.color(node, "j-flow-node", color);
    // Handle order is fixed: target handle, then content, then source handle. No handles are drawn
    // when connectable is false.
    if (connectable && !"input".equals(typeToken)) {
      node.child(handle("target"));
    }
    RenderNode content = RenderNode.element("div").css("j-flow-node__content");
    // The label is rendered only when no children were added.
    if (children.isEmpty()) {
      content.textChild(label);
    } else {
      for (RenderNode child : children) {
        content.child(child);
      }
    }
    node.child(content);
    if (connectable && !"output".equals(typeToken)) {
      node.child(handle("source"));
    }
    return node;
  }

  private RenderNode handle(String kind) {
    return RenderNode.element("span")
        .css("j-flow-node__handle")
        .css("j-flow-node__handle--" + kind)
        .attr("data-handle", kind)
        .attr("aria-hidden", "true");
  }
}
