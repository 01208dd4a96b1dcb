/*
 * Renders a data table from a list of column definitions and a list of rows held as field-to-text
 * maps. Columns drive both the header and the body. Each row is read in column order, so a key in
 * a row with no matching column is never shown. Sort state only marks the header, and rows are
 * output in the order they were added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JTable implements JvComponent {

    /**
     * Column definition: field is the row-map key and the data-field value, label is the header
     * text, and align goes into an inline text-align style, left by default.
     */
    public static final class Col {
        final String field, label;
        boolean sortable = false;
        String align = "left";

        private Col(String field, String label) {
            this.field = field;
            this.label = label;
        }

        public static Col of(String field, String label) {
            return new Col(field, label);
        }

        public Col sortable(boolean s) {
            sortable = s;
            return this;
        }

        public Col align(String a) {
            align = a;
            return this;
        }
    }

    private final List<Col> columns = new ArrayList<>();
    private final List<Map<String, String>> rows = new ArrayList<>();
    private boolean striped = false;
    private boolean bordered = false;
    private boolean dense = false;
    private boolean loading = false;
    private String sortBy = "";
    private boolean sortDesc = false;

    private JTable() {
    }

    public static JTable create() {
        return new JTable();
    }

    public JTable column(Col col) {
        columns.add(col);
        return this;
    }

    public JTable row(Map<String, String> row) {
        rows.add(row);
        return this;
    }

    public JTable striped(boolean s) {
        striped = s;
        return this;
    }

    public JTable bordered(boolean b) {
        bordered = b;
        return this;
    }

    public JTable dense(boolean d) {
        dense = d;
        return this;
    }

    public JTable loading(boolean l) {
        loading = l;
        return this;
    }

    public JTable sortBy(String field, boolean desc) {
        sortBy = field;
        sortDesc = desc;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var wrap = RenderNode.element("div").css("j-table-wrap");
        // The loading indicator sits before the table inside the wrapper and announces politely;
        // the table itself still renders in full.
        if (loading)
            wrap.child(RenderNode.element("div").css("j-table__loading").attr("aria-live", "polite"));

        var table = RenderNode.element("table").css("j-table");
        if (striped)
            table.css("j-table--striped");
        if (bordered)
            table.css("j-table--bordered");
        if (dense)
            table.css("j-table--dense");

        var thead = RenderNode.element("thead");
        var hrow = RenderNode.element("tr");
        for (var col : columns) {
            var th = RenderNode.element("th")
                    .attr("scope", "col")
                    .attr("data-field", col.field)
                    .attr("style", "text-align:" + col.align);
            if (col.sortable) {
                th.css("j-table__th--sortable");
                // aria-sort goes only on a sortable column whose field equals sortBy. With the
                // default empty sortBy, only a column with an empty field name could match.
                if (col.field.equals(sortBy))
                    th.attr("aria-sort", sortDesc ? "descending" : "ascending");
            }
            th.textChild(col.label);
            hrow.child(th);
        }
        thead.child(hrow);
        table.child(thead);

        var tbody = RenderNode.element("tbody");
        for (var row : rows) {
            var tr = RenderNode.element("tr");
            for (var col : columns) {
                tr.child(RenderNode.element("td")
                        .attr("data-field", col.field)
                        .attr("style", "text-align:" + col.align)
                        .textChild(row.getOrDefault(col.field, "")));
            }
            tbody.child(tr);
        }
        table.child(tbody);
        return wrap.child(table);
    }
}
