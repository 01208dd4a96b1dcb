/*
 * Builds a `main` page element that holds child nodes in insertion order, with an optional padding
 * modifier class. Components passed to `child` are rendered into nodes right away.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JPage implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();
    private boolean padding;

    private JPage() {
    }

    public static JPage create() {
        return new JPage();
    }

    public JPage padding(boolean padding) {
        this.padding = padding;
        return this;
    }

    public JPage child(JvComponent child) {
        // The component is rendered here, when it is added, not when the page is rendered. Changes
        // made to it afterwards are not reflected in the page.
        children.add(child.renderNode());
        return this;
    }

    public JPage child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode page = RenderNode.element("main").css("j-page");
        if (padding) {
            page.css("j-page--padding");
        }
        for (RenderNode child : children) {
            page.child(child);
        }
        return page;
    }
}
