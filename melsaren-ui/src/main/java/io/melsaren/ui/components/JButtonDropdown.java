/*
 * Renders a dropdown button: a "div" wrapper that holds the button markup and then a hidden
 * listbox panel with a "slot" element for the menu content. In split mode there are two buttons, a
 * main one with the label and a trigger with the icon; otherwise one button holds both the label
 * and the icon. The class lists are built by joining strings, so the raw variant and color values
 * are put into the class names.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JButtonDropdown implements JvComponent {
    private final String label;
    private String color = "primary";
    private String icon = "arrow_drop_down";
    private String variant = "filled";
    private boolean split = false;

    private JButtonDropdown(String label) { this.label = label; }
    public static JButtonDropdown create(String label) { return new JButtonDropdown(label); }
    public JButtonDropdown color(String c) { this.color = c; return this; }
    public JButtonDropdown icon(String i) { this.icon = i; return this; }
    public JButtonDropdown variant(String v) { this.variant = v; return this; }
    public JButtonDropdown split(boolean s) { this.split = s; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div").css("j-button-dropdown").attr("data-jv-component", "button-dropdown");
        // With the defaults, each button gets the class string "j-button j-button--filled
        // j-button--primary", plus the main or trigger class when split is on.
        if (split) {
            RenderNode main = RenderNode.element("button")
                .css("j-button j-button--" + variant + " j-button--" + color + " j-button-dropdown__main")
                .attr("type", "button")
                .textChild(label);
            RenderNode trigger = RenderNode.element("button")
                .css("j-button j-button--" + variant + " j-button--" + color + " j-button-dropdown__trigger")
                .attr("type", "button")
                .attr("aria-haspopup", "listbox")
                .child(RenderNode.element("span").css("material-symbols-rounded").textChild(icon));
            wrap.child(main).child(trigger);
        } else {
            RenderNode btn = RenderNode.element("button")
                .css("j-button j-button--" + variant + " j-button--" + color)
                .attr("type", "button").attr("aria-haspopup", "listbox");
            btn.child(RenderNode.element("span").css("j-button__label").textChild(label));
            btn.child(RenderNode.element("span").css("material-symbols-rounded").textChild(icon));
            wrap.child(btn);
        }
        // The panel is added in both modes and always starts with hidden="true".
        wrap.child(RenderNode.element("div").css("j-button-dropdown__panel").attr("role", "listbox").attr("hidden", "true")
            .child(RenderNode.element("slot")));
        return wrap;
    }
}
