/*
 * Builds a toolbar as a div with class j-toolbar and role toolbar, holding children in the order
 * they were added and adding the glossy and j-toolbar--inset classes when those flags are set.
 * Children are turned into render nodes as soon as they are added, so later changes to an added
 * component do not reach the toolbar's output.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar — {@code div.j-toolbar} container.
 */
public final class JToolbar implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private boolean glossy  = false;
    private boolean inset   = false;

    private JToolbar() {}
    public static JToolbar create() { return new JToolbar(); }

    /** glossy(true) — adds the glossy class */
    public JToolbar glossy(final boolean g) { this.glossy  = g; return this; }
    public JToolbar glossy()                { return glossy(true); }

    /** inset(true) — adds j-toolbar--inset */
    public JToolbar inset(final boolean i)  { this.inset   = i; return this; }
    public JToolbar inset()                 { return inset(true); }

    /**
     * Calls renderNode on the component right away and stores only the resulting node.
     */
    public JToolbar child(final JvComponent c) { children.add(c.renderNode()); return this; }
    public JToolbar child(final RenderNode n)  { children.add(n); return this; }

    /** Convenience: accepts a plain String, wrapped in JToolbarTitle */
    public JToolbar title(final String text) {
        // Same as child(JToolbarTitle.of(text)): the title is rendered immediately, without
        // shrink.
        children.add(JToolbarTitle.of(text).renderNode());
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode d = RenderNode.element("div").css("j-toolbar").attr("role", "toolbar");
        if (glossy)  d.css("glossy");
        if (inset)   d.css("j-toolbar--inset");
        for (var c : children) d.child(c);
        return d;
    }
}
