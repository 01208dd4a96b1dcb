package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A responsive grid column. Emits {@code .j-col}
 * with {@code .j-col-N} (1-12) plus responsive variants.
 *
 * <pre>{@code
 * JCol.create().sm(12).md(6).lg(4).child(...);
 * }</pre>
 */
public final class JCol implements JvComponent {

    /**
     * Null means unset, and no class is emitted for that breakpoint.
     */
    private Integer base;
    private Integer sm;
    private Integer md;
    private Integer lg;
    private Integer xl;
    private Integer offset;
    private String align = "";
    private final List<JvComponent> children = new ArrayList<>();

    private JCol() {
    }

    /** Create an empty column. */
    public static JCol create() {
        return new JCol();
    }

    /** Create a column with a base span. */
    public static JCol span(int n) {
        return new JCol().base(n);
    }

    /** The base (all breakpoints) column span, 1-12. */
    public JCol base(int n) {
        this.base = clamp(n);
        return this;
    }

    /** The sm-breakpoint column span (emits {@code .j-col-sm-N}). */
    public JCol sm(int n) {
        this.sm = clamp(n);
        return this;
    }

    /** The md-breakpoint column span. */
    public JCol md(int n) {
        this.md = clamp(n);
        return this;
    }

    /** The lg-breakpoint column span. */
    public JCol lg(int n) {
        this.lg = clamp(n);
        return this;
    }

    /** The xl-breakpoint column span. */
    public JCol xl(int n) {
        this.xl = clamp(n);
        return this;
    }

    /** The base column offset, 1-12 (emits {@code .j-col-offset-N}). */
    public JCol offset(int n) {
        this.offset = clamp(n);
        return this;
    }

    /** Vertically align this column within its row. */
    public JCol align(String selfAlign) {
        this.align = selfAlign == null ? "" : selfAlign.trim();
        return this;
    }

    /** Append a child component. */
    public JCol child(JvComponent child) {
        // Null children are ignored.
        if (child != null) {
            this.children.add(child);
        }
        return this;
    }

    /** Append a raw render-node child. */
    public JCol child(RenderNode node) {
        if (node != null) {
            // A raw node is wrapped so that each render returns that same node instance.
            this.children.add(() -> node);
        }
        return this;
    }

    /** Limits a span or offset to the 1-12 grid range. */
    private static Integer clamp(int n) {
        // Example: 0 becomes 1, 15 becomes 12, and negative values become 1.
        return Math.max(1, Math.min(12, n));
    }

    @Override
    public RenderNode renderNode() {
        RenderNode col = RenderNode.element("div").css("j-col");
        if (base != null) {
            col.css("j-col-" + base);
        }
        if (sm != null) {
            col.css("j-col-sm-" + sm);
        }
        if (md != null) {
            col.css("j-col-md-" + md);
        }
        if (lg != null) {
            col.css("j-col-lg-" + lg);
        }
        if (xl != null) {
            col.css("j-col-xl-" + xl);
        }
        if (offset != null) {
            col.css("j-col-offset-" + offset);
        }
        if (!align.isEmpty()) {
            // Emitted as an inline align-self. The value is trimmed and null becomes empty, so
            // both omit the style.
            col.style("align-self", align);
        }
        // Children are rendered again on every call, in insertion order.
        for (JvComponent child : children) {
            col.child(child.renderNode());
        }
        return col;
    }
}
