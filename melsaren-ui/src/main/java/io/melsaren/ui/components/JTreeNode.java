/*
 * Renders one tree item as an li with role treeitem. The li holds a row div with a toggle or
 * spacer, an optional icon and the label, then a nested list with role group holding the child
 * nodes when the item is expanded. Child nodes render recursively through their own renderNode.
 * The expanded flag only has an effect when the node has children.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Single tree node — {@code li.j-tree-node} with optional icon and children.
 *
 * <pre>{@code
 * JTreeNode.create("Root")
 *     .icon("folder")
 *     .child(JTreeNode.create("Docs").icon("description"))
 *     .child(JTreeNode.create("Src").icon("code"))
 * }</pre>
 */
public final class JTreeNode implements JvComponent {

    private final String label;
    /**
     * Empty means no icon span. The value must not be null, because renderNode calls isEmpty on
     * it.
     */
    private String icon = "";
    private final List<JTreeNode> children = new ArrayList<>();
    private boolean expanded = false;
    private boolean selected = false;
    private boolean disabled = false;

    private JTreeNode(final String label) { this.label = label; }
    public static JTreeNode create(final String label) { return new JTreeNode(label); }

    /** icon — Material Symbols icon name */
    public JTreeNode icon(final String icon) { this.icon = icon; return this; }

    /** child — adds a child node */
    public JTreeNode child(final JTreeNode c) { children.add(c); return this; }

    /** expanded(true) — shows children */
    public JTreeNode expanded(final boolean e) { this.expanded = e; return this; }

    public JTreeNode selected(final boolean s) { this.selected = s; return this; }

    public JTreeNode disabled(final boolean d) { this.disabled = d; return this; }

    @Override
    public RenderNode renderNode() {
        boolean hasChildren = !children.isEmpty();
        // aria-expanded gets "true" or "false" only for nodes with children, and leaf nodes pass
        // null instead. aria-selected is written for every node.
        var li = RenderNode.element("li")
            .css("j-tree-node")
            .attr("role", "treeitem")
            .attr("aria-expanded", hasChildren ? String.valueOf(expanded) : null)
            .attr("aria-selected", String.valueOf(selected));

        if (disabled) li.attr("aria-disabled", "true");

        var row = RenderNode.element("div").css("j-tree-node__row");

        // Toggle
        if (hasChildren) {
            // The text is an icon glyph name: expand_more when expanded and chevron_right when
            // collapsed.
            var toggle = RenderNode.element("span")
                .css("j-tree-node__toggle material-symbols-rounded")
                .textChild(expanded ? "expand_more" : "chevron_right");
            row.child(toggle);
        } else {
            // Leaf nodes get an empty spacer span in the toggle's slot.
            row.child(RenderNode.element("span").css("j-tree-node__spacer"));
        }

        // Icon
        if (!icon.isEmpty()) {
            row.child(RenderNode.element("span")
                .css("j-tree-node__icon material-symbols-rounded")
                .textChild(icon));
        }

        // Label
        row.child(RenderNode.element("span")
            .css("j-tree-node__label")
            .textChild(label));

        li.child(row);

        // Children
        if (hasChildren && expanded) {
            var ul = RenderNode.element("ul")
                .css("j-tree-node__children")
                .attr("role", "group");
            for (var c : children) ul.child(c.renderNode());
            li.child(ul);
        }

        return li;
    }
}
