/*
 * Renders a scroll container with a content wrapper that holds an empty slot element, a vertical
 * track with its thumb and, optionally, a horizontal track. Positive height and width become an
 * inline pixel style. dark and horizontal add modifier classes.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Scrollable panel with custom scrollbar tracks and thumbs. */
public final class JScrollArea implements JvComponent {
    /**
     * Zero, the default, or a negative size emits no dimension. Height 200 with width 0 gives the
     * style "height:200px;".
     */
    private int height = 0;
    private int width = 0;
    private boolean horizontal = false;
    private boolean dark = false;

    private JScrollArea() {
    }

    public static JScrollArea create() {
        return new JScrollArea();
    }

    public JScrollArea height(int px) {
        this.height = px;
        return this;
    }

    public JScrollArea width(int px) {
        this.width = px;
        return this;
    }

    public JScrollArea horizontal(boolean h) {
        this.horizontal = h;
        return this;
    }

    public JScrollArea dark(boolean d) {
        this.dark = d;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var style = new StringBuilder();
        if (height > 0) style.append("height:").append(height).append("px;");
        if (width > 0) style.append("width:").append(width).append("px;");

        var div = RenderNode.element("div")
                .css("j-scroll-area")
                .attr("data-jv-component", "scroll-area");
        if (dark) div.css("j-scroll-area--dark");
        if (horizontal) div.css("j-scroll-area--horizontal");
        // The style attribute is omitted entirely when neither dimension is positive.
        if (style.length() > 0) div.attr("style", style.toString());
        div.child(RenderNode.element("div").css("j-scroll-area__content")
                .child(RenderNode.element("slot")));
        // The vertical bar is always rendered. The horizontal bar is added only when horizontal is
        // set, which also adds its modifier class above.
        div.child(RenderNode.element("div").css("j-scroll-area__bar j-scroll-area__bar--v")
                .child(RenderNode.element("div").css("j-scroll-area__thumb j-scroll-area__thumb--v")));
        if (horizontal)
            div.child(RenderNode.element("div").css("j-scroll-area__bar j-scroll-area__bar--h")
                    .child(RenderNode.element("div").css("j-scroll-area__thumb j-scroll-area__thumb--h")));
        return div;
    }
}
