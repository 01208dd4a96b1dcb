/*
 * Wraps one child node in a div. Its classes pick the slide direction, and its inline style sets
 * the duration as a CSS custom property.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Slide entrance/exit transition wrapper. */
public final class JSlideTransition implements JvComponent {
    private final RenderNode child;
    private String direction = "down";
    private int durationMs = 180;

    private JSlideTransition(RenderNode child) { this.child = child; }

    /**
     * The component is rendered once, here, so later changes to it do not reach this wrapper.
     */
    public static JSlideTransition of(JvComponent child) { return new JSlideTransition(child.renderNode()); }
    public static JSlideTransition of(RenderNode child) { return new JSlideTransition(child); }

    public JSlideTransition direction(String direction) { this.direction = direction; return this; }
    public JSlideTransition durationMs(int durationMs) { this.durationMs = durationMs; return this; }

    @Override
    public RenderNode renderNode() {
        // With the defaults this gives the class j-slide-transition--down and the style
        // --jv-slide-duration:180ms.
        return RenderNode.element("div")
                .css("j-slide-transition")
                .css("j-slide-transition--" + direction)
                .attr("style", "--jv-slide-duration:" + durationMs + "ms")
                .child(child);
    }
}
