/*
 * Renders a vertical menu as a `ul` with `role="menu"`, building one `li` per added item in
 * insertion order. Each item is stored as a three-slot array of label, icon and action, where an
 * empty string means the slot is absent.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JMenu implements JvComponent {
    private final List<String[]> items = new ArrayList<>();

    private JMenu() {
    }

    public static JMenu create() {
        return new JMenu();
    }

    public JMenu item(String label) {
        // The shorter overloads fill the unused slots with empty strings. This lets `renderNode()`
        // test `isEmpty()` without null checks.
        items.add(new String[]{label, "", ""});
        return this;
    }

    public JMenu item(String label, String icon) {
        items.add(new String[]{label, icon, ""});
        return this;
    }

    public JMenu item(String label, String icon, String action) {
        items.add(new String[]{label, icon, action});
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode ul = RenderNode.element("ul").css("j-menu").attr("role", "menu");
        for (String[] item : items) {
            RenderNode li = RenderNode.element("li").css("j-menu-item").attr("role", "menuitem");
            // An action name becomes a `data-jv-on-click` attribute. Items without one get no
            // click hook.
            if (!item[2].isEmpty()) li.attr("data-jv-on-click", item[2]);
            // When present, the icon span is placed before the label span, so the icon renders
            // first.
            if (!item[1].isEmpty()) {
                li.child(RenderNode.element("span")
                    .css("j-menu-item__icon material-symbols-rounded")
                    .textChild(item[1]));
            }
            li.child(RenderNode.element("span").css("j-menu-item__label").textChild(item[0]));
            ul.child(li);
        }
        return ul;
    }
}
