/*
 * Renders a scrollable container that holds only a window of list items, with aria-hidden spacer
 * divs before and after so the scroll extent matches the full list. The window starts at the item
 * under scrollOffset and spans visibleItems plus two items, cut off at the list's end. Each item
 * is wrapped in a fixed-size div carrying data-index and is filled by the renderer function.
 * Horizontal mode swaps width and height in every style.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.function.Function;

/**
 * Virtual scroll — renders only visible items for large lists.
 *
 * <pre>{@code
 * JVirtualScroll.create(1000)
 *     .itemHeight(48)
 *     .visibleItems(10)
 *     .renderer(i -> RenderNode.element("div")
 *         .textChild("Item " + i))
 * }</pre>
 */
public final class JVirtualScroll implements JvComponent {

    private final int totalItems;
    private int itemHeight   = 48;
    private int visibleItems = 10;
    private int scrollOffset = 0;
    private boolean horizontal = false;
    /**
     * The default renderer shows "Item " followed by the index. A custom renderer receives each
     * absolute index from startIdx to endIdx.
     */
    private Function<Integer, RenderNode> renderer =
        i -> RenderNode.element("div")
            .css("j-virtual-scroll__item")
            .textChild("Item " + i);

    private JVirtualScroll(final int totalItems) { this.totalItems = totalItems; }

    public static JVirtualScroll create(final int totalItems) { return new JVirtualScroll(totalItems); }

    public JVirtualScroll itemHeight(final int px)     { this.itemHeight = px; return this; }
    public JVirtualScroll visibleItems(final int n)    { this.visibleItems = n; return this; }
    public JVirtualScroll scrollOffset(final int n)    { this.scrollOffset = n; return this; }
    public JVirtualScroll horizontal(final boolean h)  { this.horizontal = h; return this; }
    /** renderer — factory for each visible item */
    public JVirtualScroll renderer(final Function<Integer, RenderNode> fn) { this.renderer = fn; return this; }

    @Override
    public RenderNode renderNode() {
        int containerSize = visibleItems * itemHeight;
        int totalSize     = totalItems * itemHeight;

        // itemHeight must be nonzero, or this integer division throws ArithmeticException. For
        // example, 1000 items of 48px, with 10 visible and scrollOffset 500, give startIdx 10 and
        // endIdx 21. That renders 12 items, with 480px of spacer before and 978 × 48 = 46944px
        // after.
        int startIdx = scrollOffset / itemHeight;
        int endIdx   = Math.min(totalItems - 1, startIdx + visibleItems + 1);

        String dim  = horizontal ? "width" : "height";
        String dim2 = horizontal ? "height" : "width";

        var wrap = RenderNode.element("div")
            .css("j-virtual-scroll")
            .css(horizontal ? "j-virtual-scroll--horizontal" : "")
            .attr("data-jv-component", "virtual-scroll")
            .attr("data-total", String.valueOf(totalItems))
            .attr("data-item-size", String.valueOf(itemHeight))
            .attr("style", dim + ":" + containerSize + "px;overflow:auto");

        // Phantom spacer before
        int paddingBefore = startIdx * itemHeight;
        if (paddingBefore > 0) {
            wrap.child(RenderNode.element("div")
                .attr("style", dim + ":" + paddingBefore + "px;" + dim2 + ":1px")
                .attr("aria-hidden", "true"));
        }

        // Visible items
        for (int i = startIdx; i <= endIdx; i++) {
            wrap.child(RenderNode.element("div")
                .css("j-virtual-scroll__item")
                .attr("style", dim + ":" + itemHeight + "px")
                .attr("data-index", String.valueOf(i))
                .child(renderer.apply(i)));
        }

        // Phantom spacer after
        int paddingAfter = (totalItems - endIdx - 1) * itemHeight;
        // With zero items, endIdx is -1 and this comes to 0, so no spacer is added. When
        // scrollOffset lies past the end, startIdx exceeds endIdx, no items render, and this goes
        // negative, so it is skipped.
        if (paddingAfter > 0) {
            wrap.child(RenderNode.element("div")
                .attr("style", dim + ":" + paddingAfter + "px;" + dim2 + ":1px")
                .attr("aria-hidden", "true"));
        }

        return wrap;
    }
}
