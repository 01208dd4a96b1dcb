/*
 * Renders a loading placeholder div. An inline style sets its size, and classes set its shape and
 * animation.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Skeleton loader component. */
public final class JSkeleton implements JvComponent {
    public enum Shape { TEXT, RECT, CIRCLE }

    private Shape shape = Shape.TEXT;
    /**
     * Width 0 means unset, and text() keeps it, so text skeletons only get the 16px height.
     */
    private int width = 0, height = 16;
    private boolean animated = true;

    private JSkeleton() {}

    public static JSkeleton text() { return new JSkeleton(); }
    public static JSkeleton rect(int w, int h) {
        JSkeleton s = new JSkeleton(); s.shape = Shape.RECT; s.width = w; s.height = h; return s;
    }
    public static JSkeleton circle(int size) {
        JSkeleton s = new JSkeleton(); s.shape = Shape.CIRCLE; s.width = size; s.height = size; return s;
    }

    public JSkeleton animated(boolean a) { this.animated = a; return this; }

    @Override
    public RenderNode renderNode() {
        // Height is always written. rect(120, 40) gives height:40px;width:120px;, and circle(32)
        // gives height:32px;width:32px;border-radius:50%;.
        StringBuilder style = new StringBuilder("height:").append(height).append("px;");
        if (width > 0) style.append("width:").append(width).append("px;");
        if (shape == Shape.CIRCLE) style.append("border-radius:50%;");
        RenderNode div = RenderNode.element("div")
                .css("j-skeleton")
                .css("j-skeleton--" + shape.name().toLowerCase())
                .attr("style", style.toString())
                .attr("aria-hidden", "true");
        if (animated) div.css("j-skeleton--animated");
        return div;
    }
}
