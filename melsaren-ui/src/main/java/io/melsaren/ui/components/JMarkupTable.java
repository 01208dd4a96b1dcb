/*
 * Renders a static HTML table from string headers and rows that are stored as given. The `thead`
 * element appears only when headers were set, while a `tbody` is always emitted, even if no rows
 * were added. The cells of each row are written in order with no padding or truncation to match
 * the header count.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JMarkupTable implements JvComponent {
    private final List<String> header = new ArrayList<>();
    private final List<List<String>> rows = new ArrayList<>();
    private boolean dense = false;
    private boolean bordered = false;
    private boolean striped = false;

    private JMarkupTable() {
    }

    public static JMarkupTable create() {
        return new JMarkupTable();
    }

    public JMarkupTable header(String... cols) {
        // Each call replaces the earlier header rather than appending columns to it.
        header.clear();
        header.addAll(List.of(cols));
        return this;
    }

    public JMarkupTable row(String... cells) {
        // `List.of` throws `NullPointerException` on a null cell, and the copy into an `ArrayList`
        // detaches the stored row from the caller's array.
        rows.add(new ArrayList<>(List.of(cells)));
        return this;
    }

    public JMarkupTable dense(boolean d) {
        dense = d;
        return this;
    }

    public JMarkupTable bordered(boolean b) {
        bordered = b;
        return this;
    }

    public JMarkupTable striped(boolean s) {
        striped = s;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode table = RenderNode.element("table").css("j-markup-table");
        if (dense) table.css("j-markup-table--dense");
        if (bordered) table.css("j-markup-table--bordered");
        if (striped) table.css("j-markup-table--striped");

        if (!header.isEmpty()) {
            RenderNode thead = RenderNode.element("thead");
            RenderNode tr = RenderNode.element("tr");
            for (String col : header) {
                // `scope="col"` ties each header cell to its column for assistive technology.
                tr.child(RenderNode.element("th").attr("scope", "col").textChild(col));
            }
            thead.child(tr);
            table.child(thead);
        }

        RenderNode tbody = RenderNode.element("tbody");
        for (List<String> row : rows) {
            RenderNode tr = RenderNode.element("tr");
            for (String cell : row) {
                tr.child(RenderNode.element("td").textChild(cell));
            }
            tbody.child(tr);
        }
        table.child(tbody);
        return table;
    }
}
