/*
 * Renders a dropdown: a root div holding a text-style trigger button, which shows the label
 * followed by an icon span, and a menu div whose items follow in the order they were added. String
 * items become plain buttons; component items are rendered at the moment they are added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JDropdown implements JvComponent {
    private final String label;
    private final List<RenderNode> items = new ArrayList<>();
    /**
     * Default icon name, written as the text of the trigger's material-symbols-rounded span.
     */
    private String icon = "expand_more";

    private JDropdown(String label) { this.label = label; }

    public static JDropdown create(String label) { return new JDropdown(label); }

    public JDropdown icon(String icon) { this.icon = icon; return this; }

    public JDropdown item(String label) {
        // type="button" keeps the item from acting as a submit button inside a form.
        items.add(RenderNode.element("button")
                .css("j-dropdown__item")
                .attr("type", "button")
                .textChild(label));
        return this;
    }

    public JDropdown item(JvComponent component) {
        items.add(component.renderNode());
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode root = RenderNode.element("div").css("j-dropdown");
        root.child(RenderNode.element("button")
                .css("j-button j-button--text j-dropdown__trigger")
                .attr("type", "button")
                .attr("aria-haspopup", "menu")
                .textChild(label)
                .child(RenderNode.element("span").css("material-symbols-rounded").textChild(icon)));
        RenderNode menu = RenderNode.element("div")
                .css("j-menu j-dropdown__menu")
                .attr("role", "menu");
        for (RenderNode item : items) menu.child(item);
        return root.child(menu);
    }
}
