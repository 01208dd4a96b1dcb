/*
 * Wraps one child node in a div whose inline aspect-ratio style fixes its proportions. A component
 * child is rendered once, when of is called. For example, ratio(4, 3) yields the style
 * "aspect-ratio:4 / 3".
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Maintain aspect-ratio for an embedded element (iframe, video, image). */
public final class JResponsive implements JvComponent {
    private final RenderNode child;
    /**
     * The default is 16 / 9, in CSS aspect-ratio syntax.
     */
    private String ratio = "16 / 9";

    private JResponsive(RenderNode child) {
        this.child = child;
    }

    public static JResponsive of(JvComponent child) {
        return new JResponsive(child.renderNode());
    }

    public static JResponsive of(RenderNode child) {
        return new JResponsive(child);
    }

    public JResponsive ratio(int width, int height) {
        this.ratio = width + " / " + height;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        return RenderNode.element("div")
                .css("j-responsive")
                .attr("style", "aspect-ratio:" + ratio)
                .child(child);
    }
}
