/*
 * Builds a toolbar div with an optional title span and a default slot container for actions,
 * optionally switched to a dark modifier.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JBar implements JvComponent {
    private String title = "";
    private boolean dark = false;

    private JBar() {}

    public static JBar create() { return new JBar(); }

    public JBar title(String t) { this.title = t; return this; }
    public JBar dark(boolean d) { this.dark = d; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode bar = RenderNode.element("div").css("j-bar");
        if (dark) bar.css("j-bar--dark");
        // An empty title adds no span, so the bar then holds only the actions slot.
        if (!title.isEmpty()) bar.child(RenderNode.element("span").css("j-bar__title").textChild(title));
        bar.child(RenderNode.element("div").css("j-bar__actions").attr("data-jv-slot", "default"));
        return bar;
    }
}
