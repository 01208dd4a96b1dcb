/*
 * Describes one connection between two flow nodes by id and renders it as an SVG group holding a
 * path and an optional text label. JFlow calls the package-private renderNode with the resolved
 * endpoint nodes. The public renderNode passes nulls, so the path uses fixed default coordinates.
 * Geometry runs from the right-middle of the source node to the left-middle of the target.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.Objects;

public final class JFlowEdge implements JvComponent {

    private String id = "";
    /**
     * Source and target are required ids, checked for null at construction; they need not match
     * any node.
     */
    private final String source;
    private final String target;
    private String label = "";
    private String type = "default";
    private String color = "";
    private String markerEnd = "arrow";
    private boolean animated = false;
    private boolean selected = false;

    private JFlowEdge(String source, String target) {
        this.source = Objects.requireNonNull(source, "source");
        this.target = Objects.requireNonNull(target, "target");
    }

    public static JFlowEdge of(String source, String target) {
        return new JFlowEdge(source, target);
    }

    public JFlowEdge id(String id) {
        this.id = id;
        return this;
    }

    public JFlowEdge label(String label) {
        this.label = label == null ? "" : label;
        return this;
    }

    public JFlowEdge type(String type) {
        this.type = JComponentSupport.hasText(type) ? type : "default";
        return this;
    }

    public JFlowEdge color(String color) {
        this.color = color;
        return this;
    }

    public JFlowEdge markerEnd(String markerEnd) {
        this.markerEnd = markerEnd;
        return this;
    }

    public JFlowEdge animated(boolean animated) {
        this.animated = animated;
        return this;
    }

    public JFlowEdge animated() {
        return animated(true);
    }

    public JFlowEdge selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public JFlowEdge selected() {
        return selected(true);
    }

    String source() {
        return source;
    }

    String target() {
        return target;
    }

    @Override
    public RenderNode renderNode() {
        return renderNode(null, null);
    }

    RenderNode renderNode(JFlowNode sourceNode, JFlowNode targetNode) {
        // Without an explicit id, the edge id is built from its endpoints: source a and target b
        // give a-b.
        String edgeId = JComponentSupport.hasText(id) ? id : source + "-" + target;
        String typeToken = JComponentSupport.token(type);
        RenderNode group = RenderNode.element("g")
            .css("j-flow-edge")
            .css("j-flow-edge--" + (typeToken.isEmpty() ? "default" : typeToken))
            .attr("data-edge-id", edgeId)
            .attr("data-source", source)
            .attr("data-target", target)
            .attr("data-edge-type", type);
        if (animated) group.css("j-flow-edge--animated").attr("data-animated", "true");
        if (selected) group.css("j-flow-edge--selected").attr("aria-selected", "true");

        RenderNode path = RenderNode.element("path")
            .css("j-flow-edge__path")
            .attr("d", pathData(sourceNode, targetNode))
            .attr("fill", "none");
        if (JComponentSupport.hasText(markerEnd)) {
            path.attr("marker-end", "url(#j-flow-marker-" + JComponentSupport.token(markerEnd) + ")");
        }
        // A value that JComponentSupport.isCssColor accepts becomes the stroke directly. Anything
        // else is treated as a named color, turned into a modifier class and kept in data-color.
        if (JComponentSupport.hasText(color)) {
            if (JComponentSupport.isCssColor(color)) {
                path.attr("stroke", color);
            } else {
                group.css("j-flow-edge--" + JComponentSupport.token(color));
                group.attr("data-color", color);
            }
        }
        group.child(path);

        if (JComponentSupport.hasText(label)) {
            group.child(RenderNode.element("text")
                .css("j-flow-edge__label")
                .attr("x", String.valueOf(labelX(sourceNode, targetNode)))
                .attr("y", String.valueOf(labelY(sourceNode, targetNode)))
                .textChild(label));
        }
        return group;
    }

    /**
     * Example: a source at x 0, y 0, 120 by 40 and a target at x 200, y 100, height 40 give sx
     * 120, sy 20, tx 200, ty 120. The default curve uses dx = max(40, 80/2) = 40, giving M 120 20
     * C 160 20 160 120 200 120, and step turns at mx 160. With no nodes the path runs from 0,0 to
     * 160,40.
     */
    private String pathData(JFlowNode sourceNode, JFlowNode targetNode) {
        int sx = sourceNode == null ? 0 : sourceNode.x() + sourceNode.width();
        int sy = sourceNode == null ? 0 : sourceNode.y() + sourceNode.height() / 2;
        int tx = targetNode == null ? 160 : targetNode.x();
        int ty = targetNode == null ? 40 : targetNode.y() + targetNode.height() / 2;
        String typeToken = JComponentSupport.token(type);
        if ("straight".equals(typeToken)) {
            return "M " + sx + " " + sy + " L " + tx + " " + ty;
        }
        if ("step".equals(typeToken)) {
            int mx = sx + (tx - sx) / 2;
            return "M " + sx + " " + sy + " L " + mx + " " + sy + " L " + mx + " " + ty + " L " + tx + " " + ty;
        }
        // The floor keeps the control points at least 40 px out horizontally from each end, even
        // when the nodes are close together or overlap.
        int dx = Math.max(40, Math.abs(tx - sx) / 2);
        return "M " + sx + " " + sy + " C " + (sx + dx) + " " + sy + " " + (tx - dx) + " " + ty + " " + tx + " " + ty;
    }

    /**
     * Places the label at the midpoint of the path's endpoints, and labelY lifts it 8 px, so the
     * example endpoints give 160, 62.
     */
    private int labelX(JFlowNode sourceNode, JFlowNode targetNode) {
        int sx = sourceNode == null ? 0 : sourceNode.x() + sourceNode.width();
        int tx = targetNode == null ? 160 : targetNode.x();
        return sx + (tx - sx) / 2;
    }

    private int labelY(JFlowNode sourceNode, JFlowNode targetNode) {
        int sy = sourceNode == null ? 0 : sourceNode.y() + sourceNode.height() / 2;
        int ty = targetNode == null ? 40 : targetNode.y() + targetNode.height() / 2;
        return sy + (ty - sy) / 2 - 8;
    }
}
