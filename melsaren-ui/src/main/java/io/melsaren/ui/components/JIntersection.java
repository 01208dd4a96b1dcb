/*
 * Wraps one node in a div that carries a visibility threshold and a once setting as data
 * attributes, both fixed into the markup at render time.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JIntersection implements JvComponent {
    private final RenderNode child;
    private double threshold = 0.0;
    /**
     * Held as the text "true" or "false" so it can be written straight into data-once; the default
     * is "false".
     */
    private String once = "false";

    private JIntersection(RenderNode child) {
        this.child = child;
    }

    /**
     * The component is rendered here, once, so later changes to it are not reflected in this
     * wrapper.
     */
    public static JIntersection of(JvComponent child) {
        return new JIntersection(child.renderNode());
    }

    public static JIntersection of(RenderNode child) {
        return new JIntersection(child);
    }

    public JIntersection threshold(double threshold) {
        this.threshold = threshold;
        return this;
    }

    public JIntersection once(boolean once) {
        this.once = String.valueOf(once);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        return RenderNode.element("div")
                .css("j-intersection")
                .attr("data-threshold", String.valueOf(threshold))
                .attr("data-once", once)
                .child(child);
    }
}
