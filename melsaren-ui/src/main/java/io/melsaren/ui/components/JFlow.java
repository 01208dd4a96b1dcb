/*
 * Renders a node-and-edge graph canvas as a static tree. A root div carries the interaction
 * settings as data attributes. Its viewport stacks an optional background, an SVG edge layer, a
 * node layer and extra children, followed by panels, controls and a minimap. Builder methods
 * collect nodes and edges in insertion order, and the two are only combined at render time, when
 * edges look up their endpoint nodes by id to compute geometry. The boolean and zoom settings are
 * not interpreted here; they are only exposed as data-* attributes.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JFlow implements JvComponent {

    /**
     * Lists keep insertion order, which is also render order. The adders drop nulls, so rendering
     * never meets a null element.
     */
    private final List<JFlowNode> nodes = new ArrayList<>();
    private final List<JFlowEdge> edges = new ArrayList<>();
    private final List<JFlowPanel> panels = new ArrayList<>();
    private final List<RenderNode> children = new ArrayList<>();

    private JFlowBackground background;
    private JFlowControls controls;
    private JFlowMiniMap miniMap;

    private boolean fitView = true;
    private boolean nodesDraggable = true;
    private boolean nodesConnectable = true;
    private boolean elementsSelectable = true;
    private boolean panOnDrag = true;
    private boolean zoomOnScroll = true;
    private boolean snapToGrid = false;

    /**
     * A width of 0 means no width style is emitted and the root takes its width from layout;
     * height always gets a pixel value.
     */
    private int width = 0;
    private int height = 420;
    private double minZoom = 0.25;
    private double maxZoom = 2.0;
    private String ariaLabel = "Flow graph";

    private JFlow() {}

    public static JFlow create() {
        return new JFlow();
    }

    public JFlow node(JFlowNode node) {
        if (node != null) nodes.add(node);
        return this;
    }

    public JFlow edge(JFlowEdge edge) {
        if (edge != null) edges.add(edge);
        return this;
    }

    public JFlow background() {
        return background(JFlowBackground.create());
    }

    public JFlow background(JFlowBackground background) {
        this.background = background;
        return this;
    }

    public JFlow controls() {
        return controls(JFlowControls.create());
    }

    public JFlow controls(JFlowControls controls) {
        this.controls = controls;
        return this;
    }

    public JFlow miniMap() {
        return miniMap(JFlowMiniMap.create());
    }

    public JFlow miniMap(JFlowMiniMap miniMap) {
        this.miniMap = miniMap;
        return this;
    }

    public JFlow panel(JFlowPanel panel) {
        if (panel != null) panels.add(panel);
        return this;
    }

    public JFlow child(RenderNode child) {
        if (child != null) children.add(child);
        return this;
    }

    public JFlow fitView(boolean fitView) {
        this.fitView = fitView;
        return this;
    }

    public JFlow nodesDraggable(boolean nodesDraggable) {
        this.nodesDraggable = nodesDraggable;
        return this;
    }

    public JFlow nodesConnectable(boolean nodesConnectable) {
        this.nodesConnectable = nodesConnectable;
        return this;
    }

    public JFlow elementsSelectable(boolean elementsSelectable) {
        this.elementsSelectable = elementsSelectable;
        return this;
    }

    public JFlow panOnDrag(boolean panOnDrag) {
        this.panOnDrag = panOnDrag;
        return this;
    }

    public JFlow zoomOnScroll(boolean zoomOnScroll) {
        this.zoomOnScroll = zoomOnScroll;
        return this;
    }

    public JFlow snapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
        return this;
    }

    /**
     * Clamps width to at least 0 and height to at least 1: size(-10, 0) stores width 0, so no
     * width style, and height 1.
     */
    public JFlow size(int width, int height) {
        this.width = Math.max(0, width);
        this.height = Math.max(1, height);
        return this;
    }

    public JFlow minZoom(double minZoom) {
        this.minZoom = minZoom;
        return this;
    }

    public JFlow maxZoom(double maxZoom) {
        this.maxZoom = maxZoom;
        return this;
    }

    public JFlow ariaLabel(String ariaLabel) {
        this.ariaLabel = ariaLabel;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode root = RenderNode.element("div")
            .css("j-flow")
            .attr("data-jv-component", "flow")
            .attr("role", "application")
            .attr("aria-label", ariaLabel)
            .attr("data-fit-view", String.valueOf(fitView))
            .attr("data-nodes-draggable", String.valueOf(nodesDraggable))
            .attr("data-nodes-connectable", String.valueOf(nodesConnectable))
            .attr("data-elements-selectable", String.valueOf(elementsSelectable))
            .attr("data-pan-on-drag", String.valueOf(panOnDrag))
            .attr("data-zoom-on-scroll", String.valueOf(zoomOnScroll))
            .attr("data-snap-to-grid", String.valueOf(snapToGrid))
            .attr("data-min-zoom", String.valueOf(minZoom))
            .attr("data-max-zoom", String.valueOf(maxZoom))
            .attr("data-node-count", String.valueOf(nodes.size()))
            .attr("data-edge-count", String.valueOf(edges.size()))
            .style("height", height + "px");
        if (width > 0) root.style("width", width + "px");

        // Edges are added before nodes, so the node layer comes later in document order and, by
        // default, paints above the edge lines.
        RenderNode viewport = RenderNode.element("div").css("j-flow__viewport");
        if (background != null) viewport.child(background.renderNode());
        viewport.child(renderEdges());
        viewport.child(renderNodes());
        for (RenderNode child : children) viewport.child(child);
        root.child(viewport);

        for (JFlowPanel panel : panels) root.child(panel.renderNode());
        if (controls != null) root.child(controls.renderNode());
        // The minimap gets an unmodifiable copy of the node list, so it cannot alter this
        // builder's nodes.
        if (miniMap != null) root.child(miniMap.renderNode(List.copyOf(nodes)));
        return root;
    }

    private RenderNode renderEdges() {
        Map<String, JFlowNode> byId = nodesById();
        RenderNode svg = RenderNode.element("svg")
            .css("j-flow__edges")
            .attr("aria-hidden", "true");
        // Defines the arrow marker once per graph. An edge with the default markerEnd of arrow
        // references it as url(#j-flow-marker-arrow).
        svg.child(RenderNode.element("defs").child(
            RenderNode.element("marker")
                .attr("id", "j-flow-marker-arrow")
                .attr("markerWidth", "10")
                .attr("markerHeight", "10")
                .attr("refX", "8")
                .attr("refY", "3")
                .attr("orient", "auto")
                .attr("markerUnits", "strokeWidth")
                .child(RenderNode.element("path").attr("d", "M 0 0 L 8 3 L 0 6 z").css("j-flow-edge__marker"))
        ));
        // An endpoint id with no matching node gives null from the map, and the edge then falls
        // back to its default coordinates.
        for (JFlowEdge edge : edges) {
            svg.child(edge.renderNode(byId.get(edge.source()), byId.get(edge.target())));
        }
        return svg;
    }

    private RenderNode renderNodes() {
        RenderNode layer = RenderNode.element("div").css("j-flow__nodes");
        for (JFlowNode node : nodes) layer.child(node.renderNode());
        return layer;
    }

    /**
     * Rebuilt on each render. If two nodes share an id, the later one overwrites the earlier, and
     * edges attach to it.
     */
    private Map<String, JFlowNode> nodesById() {
        Map<String, JFlowNode> byId = new LinkedHashMap<>();
        for (JFlowNode node : nodes) byId.put(node.id(), node);
        return byId;
    }
}
