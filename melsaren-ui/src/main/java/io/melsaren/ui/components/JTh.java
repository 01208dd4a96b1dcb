/*
 * Builds a single header cell with an optional label span, arbitrary child nodes and a
 * sort-direction icon, for tables built cell by cell. Sortable and sorted are separate settings.
 * sortable controls the sortable class and aria-sort, while sorted controls the icon and its
 * direction.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

import static io.melsaren.ui.components.JComponentSupport.hasText;
import static io.melsaren.ui.components.JComponentSupport.token;

public final class JTh implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private String label = "";
    private String field = "";
    private String align = "left";
    private boolean autoWidth;
    private boolean sortable;
    private boolean sorted;
    private boolean descending;

    private JTh() {
    }

    public static JTh create() {
        return new JTh();
    }

    public static JTh of(String label) {
        return create().label(label);
    }

    public JTh label(String label) {
        this.label = label;
        return this;
    }

    public JTh field(String field) {
        this.field = field;
        return this;
    }

    public JTh align(String align) {
        this.align = align;
        return this;
    }

    public JTh autoWidth() {
        return autoWidth(true);
    }

    public JTh autoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
        return this;
    }

    public JTh sortable() {
        return sortable(true);
    }

    public JTh sortable(boolean sortable) {
        this.sortable = sortable;
        return this;
    }

    /**
     * Marks the column as sorted in the given direction. No setter turns sorted back off, so a
     * reused instance keeps its icon.
     */
    public JTh sorted(boolean descending) {
        sorted = true;
        this.descending = descending;
        return this;
    }

    /**
     * Renders the component immediately, so its state at this call is what appears.
     */
    public JTh child(JvComponent child) {
        return child(child.renderNode());
    }

    public JTh child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var th = RenderNode.element("th")
                .css("j-th")
                .attr("scope", "col")
                .attr("data-field", field)
                .attr("style", "text-align:" + token(align));

        if (autoWidth) {
            th.css("j-table--col-auto-width");
        }
        if (sortable) {
            th.css("j-table__th--sortable")
                    .attr("aria-sort", sorted ? (descending ? "descending" : "ascending") : null);
        }
        if (hasText(label)) {
            th.child(RenderNode.element("span")
                    .css("j-th__label")
                    .textChild(label));
        }
        for (var child : children) {
            th.child(child);
        }
        // The icon is added last, after the label and children. Descending shows the south glyph
        // and ascending shows north.
        if (sorted) {
            th.child(RenderNode.element("span")
                    .css("j-th__sort-icon material-symbols-rounded")
                    .textChild(descending ? "south" : "north"));
        }

        return th;
    }
}
