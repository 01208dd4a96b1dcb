/*
 * Lays out child components in a flex-row div. gutter, justify and align each add a modifier class
 * built from their trimmed value, and wrap(false) adds a nowrap class. Children are kept as
 * components and rendered only when renderNode runs.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Flex row for {@link JCol} columns. */
public final class JRow implements JvComponent {
    private String gutter = "";
    private String justify = "";
    private String align = "";
    /**
     * wrap is true by default. Only false changes the output.
     */
    private boolean wrap = true;
    private final List<JvComponent> columns = new ArrayList<>();

    private JRow() {
    }

    public static JRow create() {
        return new JRow();
    }

    public JRow gutter(String size) {
        // null becomes "" and other values are trimmed, so " md " yields class j-row--gutter-md.
        // An empty value adds no class.
        this.gutter = size == null ? "" : size.trim();
        return this;
    }

    public JRow justify(String j) {
        this.justify = j == null ? "" : j.trim();
        return this;
    }

    public JRow align(String a) {
        this.align = a == null ? "" : a.trim();
        return this;
    }

    public JRow wrap(boolean w) {
        this.wrap = w;
        return this;
    }

    /**
     * A null argument is ignored. col and child feed the same list, so columns render in call
     * order.
     */
    public JRow col(JCol col) {
        if (col != null) columns.add(col);
        return this;
    }

    public JRow child(JvComponent c) {
        if (c != null) columns.add(c);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var row = RenderNode.element("div").css("j-row");
        if (!gutter.isEmpty()) row.css("j-row--gutter-" + gutter);
        if (!justify.isEmpty()) row.css("j-row--justify-" + justify);
        if (!align.isEmpty()) row.css("j-row--align-" + align);
        if (!wrap) row.css("j-row--nowrap");
        for (var col : columns) {
            row.child(col.renderNode());
        }
        return row;
    }
}
