/*
 * Renders a panel as a details element with a summary showing the title and a body div holding the
 * children in the order they were added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JExpansionPanel implements JvComponent {
    private final String title;
    private final List<RenderNode> children = new ArrayList<>();
    /**
     * Defaults to false and is passed to the open attribute at render time.
     */
    private boolean open;

    private JExpansionPanel(String title) { this.title = title; }

    public static JExpansionPanel create(String title) { return new JExpansionPanel(title); }

    public JExpansionPanel open(boolean open) {
        this.open = open;
        return this;
    }

    /**
     * The component is rendered immediately and its node stored, so later changes to that
     * component do not show up here.
     */
    public JExpansionPanel child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JExpansionPanel child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode details = RenderNode.element("details")
                .css("j-expansion-panel")
                .attr("open", open);
        details.child(RenderNode.element("summary")
                .css("j-expansion-panel__title")
                .textChild(title));
        RenderNode body = RenderNode.element("div").css("j-expansion-panel__body");
        // With no children the body div stays empty; no slot is added in that case.
        for (RenderNode child : children) body.child(child);
        return details.child(body);
    }
}
