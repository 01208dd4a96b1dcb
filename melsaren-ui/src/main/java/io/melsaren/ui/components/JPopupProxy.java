/*
 * Collects child nodes and wraps them, in insertion order, in a div that carries a pixel
 * breakpoint as a data attribute. Components passed to child are rendered at the moment they are
 * added, not when the proxy renders.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Wraps children in a popup proxy carrying a width breakpoint. */
public final class JPopupProxy implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();
    /**
     * The breakpoint is kept as text. breakpoint(int) replaces it with the decimal form of px, so
     * 900 becomes "900".
     */
    private String breakpoint = "600";

    private JPopupProxy() {
    }

    public static JPopupProxy create() {
        return new JPopupProxy();
    }

    public JPopupProxy breakpoint(int px) {
        this.breakpoint = String.valueOf(px);
        return this;
    }

    /**
     * The child is rendered immediately, so settings applied to that component after this call do
     * not reach the proxy.
     */
    public JPopupProxy child(JvComponent child) {
        this.children.add(child.renderNode());
        return this;
    }

    public JPopupProxy child(RenderNode child) {
        this.children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var proxy = RenderNode.element("div").css("j-popup-proxy").attr("data-breakpoint", breakpoint);
        for (var child : children) {
            proxy.child(child);
        }
        return proxy;
    }
}
