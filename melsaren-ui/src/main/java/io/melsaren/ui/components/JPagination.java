/*
 * Renders a page navigation bar from a page count, a current page and a maximum window size.
 * `renderNode` lays out the optional first and previous buttons, an optional leading ellipsis, a
 * sliding window of numbered buttons, an optional trailing ellipsis, and then next and last.
 * `navBtn` builds each non-numbered control. Only the window buttons carry `data-page`, and the
 * active one gets `aria-current`.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JPagination implements JvComponent {
    private int pages = 1;
    /**
     * Pages are numbered from 1. This value is only compared against the window and the boundaries
     * and is never clamped to `pages`.
     */
    private int current = 1;
    private String color = "primary";
    private boolean boundary = true;
    private boolean direction = true;
    private boolean ellipsis = true;
    /**
     * The maximum number of numbered buttons in the sliding window. The default of 7 centres the
     * current page with 3 on each side.
     */
    private int max = 7;

    private JPagination() {
    }

    public static JPagination create() {
        return new JPagination();
    }

    public JPagination pages(int p) {
        pages = p;
        return this;
    }

    public JPagination modelValue(int v) {
        current = v;
        return this;
    }

    public JPagination color(String c) {
        color = c;
        return this;
    }

    public JPagination boundary(boolean b) {
        boundary = b;
        return this;
    }

    public JPagination direction(boolean d) {
        direction = d;
        return this;
    }

    public JPagination ellipsis(boolean e) {
        ellipsis = e;
        return this;
    }

    public JPagination max(int m) {
        max = m;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode nav = RenderNode.element("nav")
                .css("j-pagination j-pagination--" + color)
                .attr("aria-label", "Pagination");

        RenderNode ul = RenderNode.element("ul").css("j-pagination__list");

        // The boundary buttons are added regardless of the window. With 5 pages, the "1" and "5"
        // boundary buttons appear alongside numbered buttons 1 to 5.
        if (boundary) ul.child(navBtn("1", "First", current == 1));
        if (direction) ul.child(navBtn("‹", "Previous page", current == 1).css("j-pagination__prev"));

        // The window is centred first and then shifted back from the end. With 20 pages, current
        // 10 and max 7: `half` = 3, `start` = 7, `end` = 13. With current 19: `start` = 16, `end`
        // = min(20, 22) = 20, then `start` = max(1, 14) = 14.
        int half = max / 2;
        int start = Math.max(1, current - half);
        int end = Math.min(pages, start + max - 1);
        // This recomputation keeps a full window near the last page. When there are fewer pages
        // than `max`, for example 3, `start` stays 1 and `end` is 3.
        start = Math.max(1, end - max + 1);

        // An ellipsis is shown only if at least one page is skipped before the window, so a window
        // starting at 2 gets none.
        if (ellipsis && start > 2) {
            ul.child(navBtn("...", "Page group", false).css("j-pagination__ellipsis"));
        }

        for (int i = start; i <= end; i++) {
            RenderNode li = RenderNode.element("li");
            RenderNode btn = RenderNode.element("button")
                    .css("j-pagination__btn")
                    .attr("type", "button")
                    .attr("aria-label", "Page " + i)
                    .attr("data-page", String.valueOf(i))
                    .textChild(String.valueOf(i));
            if (i == current) btn.css("j-pagination__btn--active").attr("aria-current", "page");
            li.child(btn);
            ul.child(li);
        }

        // The same rule applies at the end: the window must stop at least two pages before the
        // last. For example, an `end` of 13 with 20 pages shows the ellipsis.
        if (ellipsis && end < pages - 1) {
            ul.child(navBtn("...", "Page group", false).css("j-pagination__ellipsis"));
        }

        if (direction) ul.child(navBtn("›", "Next page", current == pages).css("j-pagination__next"));
        if (boundary) ul.child(navBtn(String.valueOf(pages), "Last", current == pages));

        return nav.child(ul);
    }

    private RenderNode navBtn(String text, String label, boolean disabled) {
        RenderNode li = RenderNode.element("li");
        RenderNode btn = RenderNode.element("button")
                .css("j-pagination__btn")
                .attr("type", "button")
                .attr("aria-label", label)
                .textChild(text);
        // An empty-valued `disabled` attribute is the HTML boolean form. Ellipsis buttons pass
        // false, so they stay enabled.
        if (disabled) btn.attr("disabled", "");
        li.child(btn);
        return li;
    }
}
