/*
 * Builds a table row tr.j-tr whose cells are stored as already-rendered nodes, in the order they
 * were added. Three independent flags add the header, no-hover and selected modifier classes, and
 * selected also sets aria-selected to true.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Table row — {@code tr.j-tr} container for cells.
 */
public final class JTr implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private       boolean header;
    private       boolean noHover;
    private       boolean selected;

    private JTr() {}
    public static JTr create() { return new JTr(); }
    /**
     * Static shortcut for a new row with the header flag on. The instance overload header(boolean)
     * only sets the flag.
     */
    public static JTr header() { return create().header(true); }

    /** header(true) — renders as j-tr--header */
    public JTr header(final boolean h)    { this.header = h; return this; }
    /** noHover(true) — adds j-tr--no-hover */
    public JTr noHover()                   { return noHover(true); }
    public JTr noHover(final boolean n)    { this.noHover = n; return this; }
    /** selected(true) — renders as j-tr--selected with aria-selected */
    public JTr selected()                  { return selected(true); }
    public JTr selected(final boolean s)   { this.selected = s; return this; }

    /**
     * th and td only narrow the accepted type. Both render the cell immediately through
     * child(JvComponent).
     */
    public JTr th(final JTh t)  { return child(t); }
    public JTr td(final JTd t)  { return child(t); }
    public JTr child(final JvComponent c) { return child(c.renderNode()); }
    public JTr child(final RenderNode n)  { children.add(n); return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode r = RenderNode.element("tr").css("j-tr");
        if (header)   r.css("j-tr--header");
        if (noHover)  r.css("j-tr--no-hover");
        // aria-selected is written only when selected is set. An unselected row carries no such
        // attribute.
        if (selected) r.css("j-tr--selected").attr("aria-selected", "true");
        for (var c : children) r.child(c);
        return r;
    }
}
