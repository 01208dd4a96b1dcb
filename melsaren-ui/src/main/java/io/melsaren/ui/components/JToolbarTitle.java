/*
 * Builds a div with class j-toolbar-title, plus col-shrink when shrink is set, holding an optional
 * text node followed by any added child nodes. Components passed to child are rendered when they
 * are added, not when the title renders.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Toolbar title — {@code div.j-toolbar-title} wrapper.
 */
public final class JToolbarTitle implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private boolean shrink = false;
    private final String text;

    private JToolbarTitle(final String text) { this.text = text; }
    public static JToolbarTitle of(final String text) { return new JToolbarTitle(text); }
    public static JToolbarTitle empty()               { return new JToolbarTitle(null); }

    public JToolbarTitle shrink(final boolean s) { this.shrink = s; return this; }
    public JToolbarTitle shrink()               { return shrink(true); }

    public JToolbarTitle child(final JvComponent c) { children.add(c.renderNode()); return this; }
    public JToolbarTitle child(final RenderNode n)  { children.add(n); return this; }

    @Override
    public RenderNode renderNode() {
        var d = RenderNode.element("div").css("j-toolbar-title");
        if (shrink) d.css("col-shrink");
        // Null text, as from empty(), and blank text add no text node. Any text always comes
        // before the children.
        if (text != null && !text.isBlank()) d.textChild(text);
        for (var c : children) d.child(c);
        return d;
    }
}
