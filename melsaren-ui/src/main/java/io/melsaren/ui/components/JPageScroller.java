/*
 * Renders a fixed-position wrapper whose contents a client script can use to scroll the page. It
 * reuses the `JPageSticky` position enum and class names, and adds data attributes for the scroll
 * threshold, duration and reverse flag. Children are stored as nodes when they are added, and an
 * empty scroller renders a `slot` placeholder.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JPageScroller implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();
    /**
     * Uses the same position enum as `JPageSticky`. Its `value` string feeds both the
     * fixed-position class and `data-position`.
     */
    private JPageSticky.Position position = JPageSticky.Position.BOTTOM_RIGHT;
    /**
     * Both offsets default to 18, so a default scroller gets "margin:18px 18px". Calling
     * `offset(0, 0)` drops the style attribute entirely.
     */
    private int offsetX = 18;
    private int offsetY = 18;
    /**
     * Written out as `data-scroll-offset`, with a default of 1000, for the client-side code to
     * read as the scroll distance in pixels.
     */
    private int scrollOffset = 1000;
    private int duration = 300;
    private boolean reverse = false;
    private boolean expand = false;

    private JPageScroller() {
    }

    public static JPageScroller create() {
        return new JPageScroller();
    }

    public JPageScroller position(JPageSticky.Position p) {
        position = p;
        return this;
    }

    public JPageScroller offset(int x, int y) {
        offsetX = x;
        offsetY = y;
        return this;
    }

    public JPageScroller scrollOffset(int px) {
        scrollOffset = px;
        return this;
    }

    public JPageScroller duration(int ms) {
        duration = ms;
        return this;
    }

    public JPageScroller reverse(boolean r) {
        reverse = r;
        return this;
    }

    public JPageScroller reverse() {
        return reverse(true);
    }

    public JPageScroller expand(boolean e) {
        expand = e;
        return this;
    }

    public JPageScroller expand() {
        return expand(true);
    }

    public JPageScroller child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JPageScroller child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // The wrapper carries both the scroller class and the sticky classes, so sticky
        // positioning styles apply here as well. `aria-hidden` keeps the control out of the
        // accessibility tree.
        RenderNode wrapper = RenderNode.element("div")
                .css("j-page-scroller")
                .css("j-page-sticky")
                .css("j-page-sticky--fixed-" + position.value)
                .css("j-page-sticky--" + (expand ? "expand" : "shrink"))
                .attr("data-position", position.value)
                .attr("data-scroll-offset", String.valueOf(scrollOffset))
                .attr("data-scroll-duration", String.valueOf(duration))
                .attr("data-reverse", String.valueOf(reverse))
                .attr("aria-hidden", "true");
        if (offsetX != 0 || offsetY != 0) {
            // The vertical offset comes first, following the CSS margin order of vertical then
            // horizontal. For example, `offset(10, 30)` gives "margin:30px 10px".
            wrapper.attr("style", "margin:" + offsetY + "px " + offsetX + "px");
        }

        RenderNode inner = RenderNode.element("div")
                .css(expand ? "j-page-sticky__content" : "j-page-sticky__shrink");
        if (children.isEmpty()) {
            inner.child(RenderNode.element("slot"));
        } else {
            for (RenderNode child : children) {
                inner.child(child);
            }
        }
        return wrapper.child(inner);
    }
}
