/*
 * Wraps child nodes in a section whose first child is an indicator div. The label text appears
 * both as that indicator's text and as the data-refresh-label attribute. Components are rendered
 * when added and follow the indicator in insertion order.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Gesture wrapper: pull down to reload. */
public final class JPullToRefresh implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();
    /**
     * This default text is used for both the attribute and the indicator until label(String)
     * replaces it.
     */
    private String label = "Pull to refresh";

    private JPullToRefresh() {
    }

    public static JPullToRefresh create() {
        return new JPullToRefresh();
    }

    public JPullToRefresh label(String label) {
        this.label = label;
        return this;
    }

    public JPullToRefresh child(JvComponent child) {
        this.children.add(child.renderNode());
        return this;
    }

    public JPullToRefresh child(RenderNode child) {
        this.children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var root = RenderNode.element("section")
                .css("j-pull-to-refresh")
                .attr("data-refresh-label", label);
        // The indicator is appended before the loop, so it always comes ahead of every child.
        root.child(RenderNode.element("div")
                .css("j-pull-to-refresh__indicator")
                .textChild(label));
        for (var child : children) {
            root.child(child);
        }
        return root;
    }
}
