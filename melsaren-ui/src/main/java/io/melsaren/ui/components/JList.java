/*
 * Renders a list container with a caller-chosen element tag and style modifiers as classes, then
 * renders each added item into it in insertion order. Items are kept as builders and rendered only
 * in renderNode, so changes made to an item after adding it still show up.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JList implements JvComponent {
    private final List<JListItem> items = new ArrayList<>();
    /**
     * Any element name is accepted; only "ul" and "ol" are treated as native lists.
     */
    private String tag = "div";
    private boolean dense = false;
    private boolean bordered = false;
    private boolean separator = false;
    private boolean padding = false;
    private boolean dark = false;

    private JList() {}

    public static JList create() {
        return new JList();
    }

    public JList item(JListItem item) {
        items.add(item);
        return this;
    }

    public JList tag(String t) {
        tag = t;
        return this;
    }

    public JList dense(boolean d) {
        dense = d;
        return this;
    }

    public JList dense() {
        return dense(true);
    }

    public JList bordered(boolean b) {
        bordered = b;
        return this;
    }

    public JList bordered() {
        return bordered(true);
    }

    public JList separator(boolean s) {
        separator = s;
        return this;
    }

    public JList separator() {
        return separator(true);
    }

    public JList padding(boolean p) {
        padding = p;
        return this;
    }

    public JList padding() {
        return padding(true);
    }

    public JList dark(boolean d) {
        dark = d;
        return this;
    }

    public JList dark() {
        return dark(true);
    }

    @Override
    public RenderNode renderNode() {
        // Native ul and ol already expose list semantics, so only other tags, such as the default
        // div, get role list.
        var semanticList = tag.equals("ul") || tag.equals("ol");
        var el = RenderNode.element(tag).css("j-list");
        if (!semanticList) {
            el.attr("role", "list");
        }
        if (dense) {
            el.css("j-list--dense");
        }
        if (bordered) {
            el.css("j-list--bordered");
        }
        if (separator) {
            el.css("j-list--separator");
        }
        if (dark) {
            el.css("j-list--dark");
        }
        if (padding) {
            el.css("j-list--padding");
        }
        // Items render in the order they were added; an empty list yields the bare container.
        for (JListItem i : items) {
            el.child(i.renderNode());
        }
        return el;
    }
}
