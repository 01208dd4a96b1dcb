/*
 * Builds a context menu as a hidden ul render tree with role menu, tagged with a target selector
 * and an accessible label. Items and dividers share one ordered list filled through the builder.
 * renderNode() walks that list once, emitting a separator li for each divider and otherwise an li
 * wrapping a button. Each button carries the item's action, optional icon and shortcut, and its
 * disabled and danger state.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Context-menu component built with a typed builder.
 *
 * <p>A context menu is a {@code role="menu"} list that is rendered hidden and bound to
 * a target selector. It carries an ordered list of {@link Item}s, optional
 * {@link #divider()}s between groups, a per-item icon, an optional keyboard-shortcut
 * hint, a danger flag for destructive actions, and a disabled state.
 */
public final class JContextMenu implements JvComponent {

    /** One actionable row (or separator) in the menu. */
    public static final class Item {
        /**
         * The action is rendered as data-jv-menu-action and is stored as passed, without trimming.
         */
        final String action;
        final String label;
        String icon = "";
        String shortcut = "";
        boolean disabled = false;
        boolean danger = false;
        boolean divider = false;

        private Item(String action, String label) {
            this.action = action;
            this.label = label;
        }

        public static Item of(String action, String label) {
            return new Item(action, label);
        }

        /**
         * Dividers get an empty action and label, which are never rendered because renderNode()
         * checks the divider flag first; outside this package they are added through
         * JContextMenu.divider().
         */
        static Item divider() {
            Item i = new Item("", "");
            i.divider = true;
            return i;
        }

        public Item icon(String i) { icon = i == null ? "" : i.trim(); return this; }

        public Item shortcut(String s) { shortcut = s == null ? "" : s.trim(); return this; }

        public Item disabled(boolean d) { disabled = d; return this; }

        public Item danger(boolean d) { danger = d; return this; }
    }

    /**
     * Rendering follows this order exactly, and each divider renders as written, so two dividers
     * in a row give two separators.
     */
    private final List<Item> items = new ArrayList<>();
    private String target = "";
    private String ariaLabel = "Context menu";

    private JContextMenu() {
    }

    public static JContextMenu create() {
        return new JContextMenu();
    }

    public JContextMenu item(Item i) {
        if (i != null) {
            items.add(i);
        }
        return this;
    }

    public JContextMenu divider() {
        items.add(Item.divider());
        return this;
    }

    /**
     * An empty target is still written as the data-jv-menu-target attribute.
     */
    public JContextMenu forTarget(String selector) { target = selector == null ? "" : selector.trim(); return this; }

    /**
     * Null or blank input falls back to the default label, so " " gives "Context menu" while "
     * Edit " gives "Edit".
     */
    public JContextMenu label(String l) { ariaLabel = (l == null || l.isBlank()) ? "Context menu" : l.trim(); return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode menu = RenderNode.element("ul")
                .css("j-menu")
                .css("j-context-menu")
                .attr("role", "menu")
                .attr("aria-label", ariaLabel)
                .attr("data-jv-context-menu", true)
                .attr("data-jv-menu-target", target)
                .attr("hidden", true);

        for (Item it : items) {
            // A divider emits only a separator li and skips all item handling.
            if (it.divider) {
                menu.child(RenderNode.element("li").css("j-menu__divider").attr("role", "separator"));
                continue;
            }
            // The li has role none so that the inner button alone is exposed as the menuitem.
            RenderNode li = RenderNode.element("li").css("j-menu__item").attr("role", "none");
            if (it.danger) {
                li.css("j-menu__item--danger");
            }
            RenderNode btn = RenderNode.element("button")
                    .css("j-menu__action")
                    .attr("type", "button")
                    .attr("role", "menuitem")
                    .attr("data-jv-menu-action", it.action);
            // A disabled item gets both the native disabled attribute and aria-disabled="true".
            if (it.disabled) {
                btn.attr("disabled", true).attr("aria-disabled", "true");
            }
            if (!it.icon.isEmpty()) {
                btn.child(RenderNode.element("span").css("j-menu__icon").attr("aria-hidden", "true").textChild(it.icon));
            }
            btn.child(RenderNode.element("span").css("j-menu__label").textChild(it.label));
            if (!it.shortcut.isEmpty()) {
                btn.child(RenderNode.element("kbd").css("j-menu__shortcut").textChild(it.shortcut));
            }
            li.child(btn);
            menu.child(li);
        }

        return menu;
    }
}
