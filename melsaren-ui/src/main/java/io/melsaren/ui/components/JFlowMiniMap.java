/*
 * Draws a scaled-down SVG view of flow nodes inside a fixed-size div. renderNode(List) computes
 * one bounding box, then maps every node into the map with one shared scale and an 8px margin,
 * which keeps relative positions and proportions. The public renderNode passes an empty list, so
 * it yields an empty SVG frame.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.List;

/** A small overview of flow nodes. */
public final class JFlowMiniMap implements JvComponent {
  private int width = 160;
  private int height = 100;
  private String nodeColor = "";
  private boolean pannable = true;
  private boolean zoomable = false;

  private JFlowMiniMap() {}

  public static JFlowMiniMap create() {
    return new JFlowMiniMap();
  }

  public JFlowMiniMap size(int width, int height) {
    // Clamping to 40px leaves at least 24px inside the margins, so the scale stays positive.
    this.width = Math.max(40, width);
    this.height = Math.max(40, height);
    return this;
  }

  public JFlowMiniMap nodeColor(String nodeColor) {
    this.nodeColor = nodeColor;
    return this;
  }

  public JFlowMiniMap pannable(boolean pannable) {
    this.pannable = pannable;
    return this;
  }

  public JFlowMiniMap zoomable(boolean zoomable) {
    this.zoomable = zoomable;
    return this;
  }

  @Override
  public RenderNode renderNode() {
    return renderNode(List.of());
  }

  RenderNode renderNode(List<JFlowNode> nodes) {
    RenderNode map = RenderNode.element("div")
        .css("j-flow-minimap")
        .attr("aria-label", "Flow mini map")
        .attr("data-pannable", String.valueOf(pannable))
        .attr("data-zoomable", String.valueOf(zoomable))
        .style("width", width + "px")
        .style("height", height + "px");
    RenderNode svg = RenderNode.element("svg")
        .css("j-flow-minimap__svg")
        .attr("viewBox", "0 0 " + width + " " + height)
        .attr("role", "img");
    Bounds bounds = Bounds.of(nodes);
    for (JFlowNode node : nodes) {
      svg.child(miniNode(node, bounds));
    }
    return map.child(svg);
  }

  private RenderNode miniNode(JFlowNode node, Bounds bounds) {
    double scaleX = (width - 16.0) / Math.max(1.0, bounds.width());
    double scaleY = (height - 16.0) / Math.max(1.0, bounds.height());
    // The smaller axis scale keeps the aspect ratio. Example: a 160x100 map with 360x148 bounds
    // gives 144/360 = 0.4 and 84/148 ≈ 0.57, so the scale is 0.4. A node at (200,100) sized 160x48
    // then becomes x 88, y 48, 64 wide by 19 high.
    double scale = Math.min(scaleX, scaleY);
    int x = (int) Math.round(8.0 + (node.x() - bounds.minX()) * scale);
    int y = (int) Math.round(8.0 + (node.y() - bounds.minY()) * scale);
    // Rects are at least 4px so small nodes stay visible after scaling.
    int rectWidth = Math.max(4, (int) Math.round(node.width() * scale));
    int rectHeight = Math.max(4, (int) Math.round(node.height() * scale));
    RenderNode rect = RenderNode.element("rect")
        .css("j-flow-minimap__node")
        .attr("x", String.valueOf(x))
        .attr("y", String.valueOf(y))
        .attr("width", String.valueOf(rectWidth))
        .attr("height", String.valueOf(rectHeight))
        .attr("rx", "2")
        .attr("ry", "2")
        .attr("data-node-id", node.id());
    // A nodeColor accepted by hasText overrides each node's own color. The fill attribute is
    // written only if the chosen value also passes isCssColor.
    String fill = JComponentSupport.hasText(nodeColor) ? nodeColor : node.color();
    if (JComponentSupport.hasText(fill) && JComponentSupport.isCssColor(fill)) {
      rect.attr("fill", fill);
    }
    return rect;
  }

  private record Bounds(int minX, int minY, int width, int height) {
    /**
     * Spans from the smallest top-left corner to the largest bottom-right edge, with each side at
     * least 1. An empty list gives a 1x1 box at the origin, so the scale divisions never see zero.
     */
    static Bounds of(List<JFlowNode> nodes) {
      if (nodes.isEmpty()) {
        return new Bounds(0, 0, 1, 1);
      }
      int minX = Integer.MAX_VALUE;
      int minY = Integer.MAX_VALUE;
      int maxX = Integer.MIN_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (JFlowNode node : nodes) {
        minX = Math.min(minX, node.x());
        minY = Math.min(minY, node.y());
        maxX = Math.max(maxX, node.x() + node.width());
        maxY = Math.max(maxY, node.y() + node.height());
      }
      return new Bounds(minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY));
    }
  }
}
