/*
 * Renders a row of toggle buttons inside a "div" with role "group". The button whose value equals
 * the current value gets aria-pressed "true" and an active class; every other button gets "false".
 * Each option is stored as a three-item array: value, label, icon.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JButtonToggle implements JvComponent {
    private final List<String[]> options = new ArrayList<>();
    private String value = "", color = "primary", variant = "outline";

    private JButtonToggle() {}
    public static JButtonToggle create() { return new JButtonToggle(); }
    /**
     * The two-argument form stores "" as the icon, so renderNode skips the icon span for that
     * option.
     */
    public JButtonToggle option(String val, String label) { options.add(new String[]{val, label, ""}); return this; }
    public JButtonToggle option(String val, String label, String icon) { options.add(new String[]{val, label, icon}); return this; }
    public JButtonToggle value(String v) { this.value = v; return this; }
    public JButtonToggle color(String c) { this.color = c; return this; }
    public JButtonToggle variant(String v) { this.variant = v; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode div = RenderNode.element("div").css("j-button-toggle").attr("role", "group");
        for (String[] opt : options) {
            // Equality is checked on the option's value, so two options with the same value are
            // both marked active, and a null value throws NullPointerException here.
            boolean active = opt[0].equals(value);
            RenderNode btn = RenderNode.element("button")
                .css("j-button j-button--" + variant + " j-button--" + color)
                .attr("type", "button")
                .attr("aria-pressed", String.valueOf(active))
                .attr("data-value", opt[0]);
            if (active) btn.css("j-button-toggle__btn--active");
            // The icon span goes before the label span. Each one is left out when its string is
            // empty, and a null label or icon throws at isEmpty.
            if (!opt[2].isEmpty()) btn.child(RenderNode.element("span").css("material-symbols-rounded").textChild(opt[2]));
            if (!opt[1].isEmpty()) btn.child(RenderNode.element("span").css("j-button__label").textChild(opt[1]));
            div.child(btn);
        }
        return div;
    }
}
