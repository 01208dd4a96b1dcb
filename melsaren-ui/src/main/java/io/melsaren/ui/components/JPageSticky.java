/*
 * Renders content pinned to a page edge or corner. The enum maps each position to a CSS suffix
 * used by both the modifier class and `data-position`. Offsets become a margin only when at least
 * one of them is non-zero. The `expand` flag selects matching wrapper and inner classes, and with
 * no children a `slot` placeholder is emitted.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JPageSticky implements JvComponent {
    public enum Position {
        TOP_RIGHT("top-right"),
        TOP_LEFT("top-left"),
        BOTTOM_RIGHT("bottom-right"),
        BOTTOM_LEFT("bottom-left"),
        TOP("top"),
        RIGHT("right"),
        BOTTOM("bottom"),
        LEFT("left");

        /**
         * Package-private so that `JPageScroller` in the same package can build the same class
         * names from it.
         */
        final String value;

        Position(String value) {
            this.value = value;
        }
    }

    private final List<RenderNode> children = new ArrayList<>();
    private Position position = Position.BOTTOM_RIGHT;
    /**
     * Both offsets default to 0, so a default sticky element has no style attribute.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean expand = false;

    private JPageSticky() {
    }

    public static JPageSticky create() {
        return new JPageSticky();
    }

    public JPageSticky position(Position p) {
        position = p;
        return this;
    }

    public JPageSticky offset(int x, int y) {
        offsetX = x;
        offsetY = y;
        return this;
    }

    public JPageSticky expand(boolean e) {
        expand = e;
        return this;
    }

    public JPageSticky expand() {
        return expand(true);
    }

    public JPageSticky child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JPageSticky child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrapper = RenderNode.element("div")
                .css("j-page-sticky")
                .css("j-page-sticky--fixed-" + position.value)
                .css("j-page-sticky--" + (expand ? "expand" : "shrink"))
                .attr("data-position", position.value);
        // The margin is omitted only when both offsets are zero. `offset(0, 12)` still yields
        // "margin:12px 0px".
        if (offsetX != 0 || offsetY != 0) {
            wrapper.attr("style", "margin:" + offsetY + "px " + offsetX + "px");
        }

        RenderNode inner = expand
                ? RenderNode.element("div").css("j-page-sticky__content")
                : RenderNode.element("div").css("j-page-sticky__shrink");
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
