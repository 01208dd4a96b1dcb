/*
 * Builds the render tree for a loading progress bar through chained setters, emitting an outer div
 * with position and color modifier classes, busy ARIA attributes and an inner fill div.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JAjaxBar implements JvComponent {
    private String color = "primary", position = "top";
    private int size = 3;
    private boolean reverse = false;

    private JAjaxBar() {}

    public static JAjaxBar create() { return new JAjaxBar(); }

    public JAjaxBar color(String c) { this.color = c; return this; }
    public JAjaxBar position(String p) { this.position = p; return this; }
    public JAjaxBar size(int px) { this.size = px; return this; }
    public JAjaxBar reverse(boolean r) { this.reverse = r; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode bar = RenderNode.element("div")
            .css("j-ajax-bar").css("j-ajax-bar--" + position).css("j-ajax-bar--" + color)
            .attr("role", "progressbar").attr("aria-label", "Loading")
            .attr("aria-busy", "true")
            .attr("data-jv-component", "ajax-bar")
            .attr("style", (position.equals("top") || position.equals("bottom") ? "height:" : "width:") + size + "px");
        // The reverse flag is only marked with a data attribute; renderNode does nothing else with
        // it.
        if (reverse) bar.attr("data-reverse", "true");
        bar.child(RenderNode.element("div").css("j-ajax-bar__fill"));
        return bar;
    }
}
