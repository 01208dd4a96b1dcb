/*
 * Renders a plain loading indicator as an empty div with role status and a fixed Loading label.
 * Size and color are set fluently before renderNode builds the node.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * Einfacher Lade-Indikator als quadratisches {@code div} mit Statusrolle.
 */
public final class JSpinner implements JvComponent {

    private int size = 24;
    private String color = "primary";

    private JSpinner() {
    }

    public static JSpinner create() {
        return new JSpinner();
    }

    public JSpinner size(int px) {
        this.size = px;
        return this;
    }

    public JSpinner color(String c) {
        this.color = c;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Size fills both sides of the inline style, e.g. size(32) gives width:32px;height:32px.
        // Color becomes a modifier class such as j-spinner--primary.
        return RenderNode.element("div")
                .css("j-spinner")
                .css("j-spinner--" + color)
                .attr("role", "status")
                .attr("aria-label", "Loading")
                .attr("style", "width:" + size + "px;height:" + size + "px");
    }
}
