/*
 * Wraps at most one child component in a `div` marked with `data-jv-component="no-ssr"`. When no
 * child is set, it emits a `slot` instead.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JNoSSR implements JvComponent {

    private JvComponent child;

    private JNoSSR() {
    }

    public static JNoSSR create() {
        return new JNoSSR();
    }

    public JNoSSR child(JvComponent c) {
        // Each call replaces the earlier child, so only the last one is rendered.
        this.child = c;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div")
                .css("j-no-ssr")
                .attr("data-jv-component", "no-ssr");
        if (child != null) {
            wrap.child(child.renderNode());
        } else {
            wrap.child(RenderNode.element("slot"));
        }
        return wrap;
    }
}
