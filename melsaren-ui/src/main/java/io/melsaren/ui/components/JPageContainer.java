/*
 * Collects child nodes and emits them, in the order they were added, inside a single `div` with
 * the page-container class. Components are converted to nodes when they are added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JPageContainer implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();

    private JPageContainer() {
    }

    public static JPageContainer create() {
        return new JPageContainer();
    }

    public JPageContainer child(JvComponent child) {
        // Renders the component immediately and keeps only the resulting node, so later changes to
        // that component are not picked up.
        children.add(child.renderNode());
        return this;
    }

    public JPageContainer child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode container = RenderNode.element("div").css("j-page-container");
        for (RenderNode child : children) {
            container.child(child);
        }
        return container;
    }
}
