/*
 * Builds an ordered breadcrumb trail inside a navigation element, rendering each added crumb into
 * its own list item at render time and placing separators between them.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JBreadcrumbs implements JvComponent {
    private final List<JBreadcrumb> crumbs = new ArrayList<>();
    private String separator = "/";
    private String align = "left";

    private JBreadcrumbs() {}

    public static JBreadcrumbs create() { return new JBreadcrumbs(); }

    public JBreadcrumbs add(JBreadcrumb crumb) { crumbs.add(crumb); return this; }
    public JBreadcrumbs separator(String s) { this.separator = s; return this; }
    public JBreadcrumbs align(String a) { this.align = a; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode nav = RenderNode.element("nav").css("j-breadcrumbs")
            .attr("aria-label", "breadcrumb")
            .attr("style", "text-align:" + align);
        RenderNode ol = RenderNode.element("ol").css("j-breadcrumbs__list");
        for (int i = 0; i < crumbs.size(); i++) {
            RenderNode li = RenderNode.element("li").css("j-breadcrumbs__item");
            // Only the last item is marked as the current page and active.
            if (i == crumbs.size() - 1) {
                li.attr("aria-current", "page").css("j-breadcrumbs__item--active");
            }
            li.child(crumbs.get(i).renderNode());
            // Separators go after every item except the last, so three crumbs get two separators;
            // an empty trail yields an empty list.
            if (i < crumbs.size() - 1) {
                // Separators are hidden from assistive technology, so screen readers read only the
                // crumbs.
                li.child(RenderNode.element("span").css("j-breadcrumbs__separator")
                    .attr("aria-hidden", "true").textChild(separator));
            }
            ol.child(li);
        }
        return nav.child(ol);
    }
}
