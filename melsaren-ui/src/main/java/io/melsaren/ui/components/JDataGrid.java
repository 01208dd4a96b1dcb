/*
 * Builds a server-rendered data grid from string-keyed row maps, with a filter box, sortable
 * headers, paging and an optional checkbox column for selecting rows. Nothing is cached:
 * visibleRows runs filteredRows, then sortedRows, then slices out the clamped page, and each call
 * recomputes this from the stored rows and settings. Because of that, the setters can be called in
 * any order before rendering. renderNode builds the toolbar, an optional loading status, the table
 * and the footer, and each part reads the same state again. Selection is a set of key values that
 * is checked against each visible row's rowKey field.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lightweight one-way data grid: sortable header, client-side filter box,
 * paging, and an optional row-selection checkbox column.
 *
 * <p>Sorting and filtering are pure functions over the row maps and are
 * exposed so the grid can be queried without rendering. The rendered markup carries
 * {@code data-jv-grid*} hooks for a client layer; server-side it renders the
 * current sort indicator, filter box, and the visible page of rows.
 */
public final class JDataGrid implements JvComponent {

    /** A column: field key, header label, and capability flags. */
    public static final class Col {
        /**
         * The field key is used for two things: filtering matches against it, and each cell's text
         * is read from it.
         */
        final String field;
        final String label;
        /**
         * Headers stay plain text unless sortable is turned on. Filterable starts true, so every
         * column takes part in filter matching unless it is turned off.
         */
        boolean sortable = false;
        boolean filterable = true;
        String align = "left";

        private Col(String field, String label) {
            this.field = field;
            this.label = label;
        }

        public static Col of(String field, String label) { return new Col(field, label); }

        public Col sortable(boolean s) { this.sortable = s; return this; }
        public Col filterable(boolean f) { this.filterable = f; return this; }
        /**
         * A null alignment falls back to "left", because the value goes straight into a text-align
         * style on both the header cell and each body cell.
         */
        public Col align(String a) { this.align = a == null ? "left" : a; return this; }
    }

    private final List<Col> columns = new ArrayList<>();
    /**
     * Rows are stored by reference. The filtered, sorted and paged lists are new lists that hold
     * these same map objects.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    /**
     * An empty sortBy means unsorted, and sortedRows then keeps the filtered order, which is the
     * order the rows were added.
     */
    private String sortBy = "";
    private boolean sortDesc = false;
    private String filter = "";
    /**
     * The page is 1-based and may point past the last page. currentPage clamps it when it is read,
     * not here.
     */
    private int page = 1;
    private int pageSize = 10;
    private boolean selectable = false;
    /**
     * Names the row field whose value identifies a row for selection and for the checkbox's
     * data-jv-grid-select attribute.
     */
    private String rowKey = "id";
    /**
     * The set keeps selection order and drops duplicate ids. An id need not match any row, and the
     * toolbar count includes every id, even ones that are filtered out or on other pages.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private boolean striped = true;
    private boolean loading = false;

    private JDataGrid() {}

    public static JDataGrid create() { return new JDataGrid(); }

    public JDataGrid column(Col col) { columns.add(col); return this; }

    public JDataGrid rows(List<Map<String, String>> data) {
        // A null list is ignored. Rows are appended to the ones already held and never replace
        // them.
        if (data != null) rows.addAll(data);
        return this;
    }

    public JDataGrid row(Map<String, String> r) {
        if (r != null) rows.add(r);
        return this;
    }

    public JDataGrid sortBy(String field, boolean desc) {
        this.sortBy = field == null ? "" : field;
        this.sortDesc = desc;
        return this;
    }

    public JDataGrid filter(String query) {
        // The query is trimmed, so a whitespace-only query becomes empty and turns filtering off.
        this.filter = query == null ? "" : query.trim();
        return this;
    }

    /**
     * Values below 1 are raised to 1. There is no upper bound here, because currentPage clamps
     * against the page count.
     */
    public JDataGrid page(int p) { this.page = Math.max(1, p); return this; }

    /**
     * Kept at 1 or more so that pageCount never divides by zero and every page holds at least one
     * row slot.
     */
    public JDataGrid pageSize(int size) { this.pageSize = Math.max(1, size); return this; }

    public JDataGrid selectable(boolean s) { this.selectable = s; return this; }

    public JDataGrid rowKey(String field) {
        // A null or blank field leaves the previous key unchanged.
        if (field != null && !field.isBlank()) this.rowKey = field.trim();
        return this;
    }

    public JDataGrid select(String... ids) {
        // Ids are only ever added and null entries are skipped. This builder has no way to
        // deselect an id.
        for (String id : ids) if (id != null) selectedIds.add(id);
        return this;
    }

    public JDataGrid striped(boolean s) { this.striped = s; return this; }

    public JDataGrid loading(boolean l) { this.loading = l; return this; }

    // --- Pure logic ----------------------------------------------------

    /** Rows after applying the filter over every filterable column. */
    public List<Map<String, String>> filteredRows() {
        // Even with no filter a copy is returned, because sortedRows sorts the result in place and
        // must not reorder the stored rows.
        if (filter.isEmpty()) return new ArrayList<>(rows);
        // The needle is lower-cased once with Locale.ROOT so the substring match ignores case. For
        // example, filter "Ann" matches a cell "JOANNA".
        String needle = filter.toLowerCase(Locale.ROOT);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            // A row is kept if any filterable column contains the needle. If no column is
            // filterable, a non-empty filter drops every row.
            if (matchesFilter(row, needle)) out.add(row);
        }
        return out;
    }

    /** Filtered rows ordered by the current sort column (numeric-aware). */
    public List<Map<String, String>> sortedRows() {
        List<Map<String, String>> result = filteredRows();
        if (!sortBy.isEmpty()) {
            // A missing cell sorts as "". compareCell compares two numbers numerically and
            // anything else as case-insensitive text.
            Comparator<Map<String, String>> cmp = Comparator.comparing(
                    (Map<String, String> row) -> row.getOrDefault(sortBy, ""),
                    JDataGrid::compareCell);
            // Reversing flips the whole comparison. List.sort is stable, so rows with equal cells
            // keep their filtered order in both directions.
            if (sortDesc) cmp = cmp.reversed();
            result.sort(cmp);
        }
        return result;
    }

    /** Total filtered row count (drives the page count). */
    public int total() { return filteredRows().size(); }

    /** Number of pages for the current filter and page size (always &ge; 1). */
    public int pageCount() {
        // The page count is the row count divided by the page size, rounded up. For example, 23
        // rows at size 10 give 3 pages, and 0 rows give 0, which is raised to 1.
        return Math.max(1, (int) Math.ceil((double) total() / pageSize));
    }

    /** The page number to display, clamped to the valid range. */
    public int currentPage() {
        // For example, page 7 with 3 pages shows page 3. Because pageCount is at least 1, the
        // result is never below 1.
        return Math.min(Math.max(1, page), pageCount());
    }

    /** The rows on the current page of the filtered + sorted result. */
    public List<Map<String, String>> visibleRows() {
        List<Map<String, String>> sorted = sortedRows();
        // For example, page 3 at size 10 gives from = 20. With 23 sorted rows, to = min(30, 23) =
        // 23, so rows 20 to 22 are returned.
        int from = (currentPage() - 1) * pageSize;
        // Since the page is clamped, this only triggers when the sorted result is empty.
        if (from >= sorted.size()) return new ArrayList<>();
        int to = Math.min(from + pageSize, sorted.size());
        // The slice is copied so the returned list does not depend on the sorted list it was cut
        // from.
        return new ArrayList<>(sorted.subList(from, to));
    }

    private boolean matchesFilter(Map<String, String> row, String needle) {
        for (Col col : columns) {
            if (!col.filterable) continue;
            String value = row.getOrDefault(col.field, "");
            // getOrDefault returns null when the map holds the key with a null value, so that case
            // is skipped and does not match.
            if (value != null && value.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private static int compareCell(String a, String b) {
        // Only when both cells parse as numbers are they compared numerically, so "9" sorts before
        // "10". A number against text falls back to string comparison.
        Double da = parseNumber(a), db = parseNumber(b);
        if (da != null && db != null) return Double.compare(da, db);
        // Null cell values sort like empty strings.
        String left = a == null ? "" : a;
        String right = b == null ? "" : b;
        return left.compareToIgnoreCase(right);
    }

    private static Double parseNumber(String s) {
        // A blank or null cell is not a number, so it takes the text path and compares as an empty
        // or whitespace string.
        if (s == null || s.isBlank()) return null;
        try {
            // The trimmed text is handed to Double.valueOf, so forms such as "1e3" or "-2.5" also
            // count as numbers.
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --- Rendering -----------------------------------------------------

    @Override
    public RenderNode renderNode() {
        // The data attributes give a client layer the sort field, the direction, the clamped page
        // and the page size, so it can rebuild the same query.
        RenderNode wrap = RenderNode.element("div").css("j-datagrid")
                .attr("data-jv-grid", true)
                .attr("data-jv-grid-sort", sortBy)
                .attr("data-jv-grid-dir", sortDesc ? "desc" : "asc")
                .attr("data-jv-grid-page", String.valueOf(currentPage()))
                .attr("data-jv-grid-page-size", String.valueOf(pageSize));

        wrap.child(renderToolbar());
        // The loading status is added next to the table and does not replace it, so rows still
        // render while loading is on.
        if (loading) {
            wrap.child(RenderNode.element("div").css("j-datagrid__loading")
                    .attr("aria-live", "polite").attr("role", "status"));
        }
        wrap.child(renderTable());
        wrap.child(renderFooter());
        return wrap;
    }

    private RenderNode renderToolbar() {
        RenderNode toolbar = RenderNode.element("div").css("j-datagrid__toolbar");
        // The value attribute echoes the trimmed filter, so the box shows the query that produced
        // the rendered rows.
        RenderNode input = RenderNode.element("input").css("j-datagrid__filter")
                .attr("type", "search").attr("placeholder", "Filter…")
                .attr("aria-label", "Filter rows").attr("data-jv-grid-filter", true)
                .attr("value", filter);
        toolbar.child(input);
        // The count appears only when selection is on and at least one id is selected.
        if (selectable && !selectedIds.isEmpty()) {
            toolbar.child(RenderNode.element("span").css("j-datagrid__selection-count")
                    .textChild(selectedIds.size() + " selected"));
        }
        return toolbar;
    }

    private RenderNode renderTable() {
        RenderNode table = RenderNode.element("table").css("j-datagrid__table").attr("role", "grid");
        // Striping only adds a modifier class to the table.
        if (striped) table.css("j-datagrid__table--striped");

        RenderNode thead = RenderNode.element("thead");
        RenderNode hrow = RenderNode.element("tr");
        // An empty header cell keeps the header row lined up with the checkbox column in the body.
        if (selectable) {
            hrow.child(RenderNode.element("th").css("j-datagrid__select-col")
                    .attr("scope", "col"));
        }
        for (Col col : columns) {
            RenderNode th = RenderNode.element("th")
                    .attr("scope", "col").attr("data-field", col.field)
                    .style("text-align", col.align);
            if (col.sortable) {
                th.css("j-datagrid__th--sortable");
                // A column is active when its field equals sortBy. Only the active column gets an
                // ascending or descending aria-sort, and other sortable columns get "none".
                boolean active = col.field.equals(sortBy);
                th.attr("aria-sort", active ? (sortDesc ? "descending" : "ascending") : "none");
                RenderNode btn = RenderNode.element("button").css("j-datagrid__sort")
                        .attr("type", "button").attr("data-jv-grid-sort", col.field)
                        .textChild(col.label);
                // The arrow is hidden from assistive tech because aria-sort on the header cell
                // already carries the direction.
                if (active) {
                    btn.child(RenderNode.element("span").css("j-datagrid__sort-icon")
                            .attr("aria-hidden", "true").textChild(sortDesc ? " ▼" : " ▲"));
                }
                th.child(btn);
            } else {
                th.textChild(col.label);
            }
            hrow.child(th);
        }
        thead.child(hrow);
        table.child(thead);

        RenderNode tbody = RenderNode.element("tbody");
        List<Map<String, String>> visible = visibleRows();
        if (visible.isEmpty()) {
            // One cell spans every column plus the checkbox column. It is raised to 1 so the
            // message still has a valid span when there are no columns.
            int span = columns.size() + (selectable ? 1 : 0);
            tbody.child(RenderNode.element("tr")
                    .child(RenderNode.element("td").css("j-datagrid__empty")
                            .attr("colspan", String.valueOf(Math.max(1, span)))
                            .textChild("No matching rows")));
        } else {
            for (Map<String, String> row : visible) {
                RenderNode tr = RenderNode.element("tr");
                // A row without the key field gets "". All such rows share that key, so selecting
                // "" would check all of them.
                String key = row.getOrDefault(rowKey, "");
                if (selectable) {
                    boolean checked = selectedIds.contains(key);
                    if (checked) tr.css("j-datagrid__row--selected").attr("aria-selected", "true");
                    RenderNode box = RenderNode.element("input")
                            .attr("type", "checkbox").css("j-datagrid__checkbox")
                            .attr("data-jv-grid-select", key)
                            .attr("aria-label", "Select row");
                    if (checked) box.attr("checked", true);
                    tr.child(RenderNode.element("td").css("j-datagrid__select-col").child(box));
                }
                for (Col col : columns) {
                    tr.child(RenderNode.element("td")
                            .attr("data-field", col.field)
                            .style("text-align", col.align)
                            .textChild(row.getOrDefault(col.field, "")));
                }
                tbody.child(tr);
            }
        }
        table.child(tbody);
        return table;
    }

    private RenderNode renderFooter() {
        RenderNode footer = RenderNode.element("div").css("j-datagrid__footer");
        int totalRows = total();
        // For example, 23 rows on page 3 at size 10 show "21–23 of 23". With zero rows the range
        // is "0–0 of 0".
        int from = totalRows == 0 ? 0 : (currentPage() - 1) * pageSize + 1;
        int to = Math.min(currentPage() * pageSize, totalRows);
        footer.child(RenderNode.element("span").css("j-datagrid__range")
                .attr("aria-live", "polite")
                .textChild(from + "–" + to + " of " + totalRows));

        RenderNode pager = RenderNode.element("div").css("j-datagrid__pager");
        // Previous is disabled on the first page and Next on the last, so with a single page both
        // are disabled.
        pager.child(pageButton("prev", "Previous", "‹", currentPage() <= 1));
        pager.child(RenderNode.element("span").css("j-datagrid__page-indicator")
                .textChild("Page " + currentPage() + " of " + pageCount()));
        pager.child(pageButton("next", "Next", "›", currentPage() >= pageCount()));
        footer.child(pager);
        return footer;
    }

    private RenderNode pageButton(String dir, String label, String glyph, boolean disabled) {
        RenderNode btn = RenderNode.element("button").css("j-datagrid__page-btn")
                .attr("type", "button").attr("data-jv-grid-page", dir).attr("aria-label", label);
        // Both the disabled attribute and aria-disabled are set, so the button is inert and
        // announced as disabled.
        if (disabled) btn.attr("disabled", true).attr("aria-disabled", "true");
        btn.child(RenderNode.element("span").attr("aria-hidden", "true").textChild(glyph));
        return btn;
    }
}
