/*
 * Renders a tablist nav from tab components in insertion order. The tab at the active index is
 * marked selected, focusable and styled active. Every other tab gets aria-selected false and
 * tabindex -1.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JTabs implements JvComponent {

    private final List<JvComponent> tabs = new ArrayList<>();
    private int active = 0;

    private JTabs() {
    }

    public static JTabs create() {
        return new JTabs();
    }

    public JTabs tab(JTab tab) {
        tabs.add(tab);
        return this;
    }

    public JTabs tab(JRouteTab tab) {
        tabs.add(tab);
        return this;
    }

    public JTabs child(JvComponent tab) {
        tabs.add(tab);
        return this;
    }

    /**
     * The index is not range-checked. A value such as -1, or 5 with three tabs, leaves no tab
     * selected and none reachable with the tab key.
     */
    public JTabs active(int i) {
        active = i;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var nav = RenderNode.element("nav")
                .css("j-tabs")
                .attr("role", "tablist");

        for (int i = 0; i < tabs.size(); i++) {
            var btn = tabs.get(i).renderNode()
                    .attr("aria-selected", String.valueOf(i == active))
                    .attr("tabindex", i == active ? "0" : "-1");
            if (i == active) {
                btn.css("j-tab--active");
            }
            nav.child(btn);
        }

        return nav;
    }
}
