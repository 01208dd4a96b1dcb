/*
 * Renders a separator as an hr when horizontal or a div when vertical, with optional inset and
 * color modifier classes and role separator.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Separator component. */
public final class JSeparator implements JvComponent {
    private boolean vertical = false;
    private boolean inset = false;
    private String color = "";

    private JSeparator() {}

    public static JSeparator horizontal() { return new JSeparator(); }
    /**
     * Orientation is fixed at creation, and no setter changes it afterwards.
     */
    public static JSeparator vertical() { JSeparator s = new JSeparator(); s.vertical = true; return s; }

    public JSeparator inset(boolean v) { this.inset = v; return this; }
    public JSeparator color(String c) { this.color = c; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode hr = vertical
                ? RenderNode.element("div").css("j-separator j-separator--vertical")
                : RenderNode.element("hr").css("j-separator j-separator--horizontal");
        if (inset) hr.css("j-separator--inset");
        // The color becomes a class suffix, so primary gives j-separator--primary, and an empty
        // string adds nothing.
        if (!color.isEmpty()) hr.css("j-separator--" + color);
        hr.attr("role", "separator");
        return hr;
    }
}
