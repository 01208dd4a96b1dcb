/*
 * Renders a time input inside a wrapper div with an optional label. The value, seconds step,
 * required flag and 12-hour marker are each written only when set away from their defaults.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JTimePicker implements JvComponent {

    private String label = "";
    private String value = "";
    private String name = "";
    private boolean format24h = true;
    private boolean required = false;
    private boolean withSeconds = false;

    private JTimePicker() {
    }

    public static JTimePicker create(String label) {
        var t = new JTimePicker();
        t.label = label;
        return t;
    }

    public JTimePicker value(String v) {
        this.value = v;
        return this;
    }

    public JTimePicker name(String n) {
        this.name = n;
        return this;
    }

    public JTimePicker format24h(boolean v) {
        this.format24h = v;
        return this;
    }

    public JTimePicker required(boolean r) {
        this.required = r;
        return this;
    }

    public JTimePicker withSeconds(boolean s) {
        this.withSeconds = s;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var wrap = RenderNode.element("div")
                .css("j-time-picker")
                .attr("data-jv-component", "time-picker");

        if (!label.isEmpty()) {
            wrap.child(RenderNode.element("label").css("j-time-picker__label").textChild(label));
        }

        var input = RenderNode.element("input")
                .css("j-time-picker__input")
                .attr("type", "time")
                .attr("name", name);

        // An empty value leaves the attribute off, so the input starts blank.
        if (!value.isEmpty()) {
            input.attr("value", value);
        }
        // A step of 1 second lets the native time input accept seconds; without it the default
        // step is one minute.
        if (withSeconds) {
            input.attr("step", "1");
        }
        if (required) {
            input.attr("required", "true");
        }
        // The 12-hour marker goes on the wrapper, not on the input, since the native time input
        // has no attribute for clock format.
        if (!format24h) {
            wrap.attr("data-ampm", "true");
        }

        wrap.child(input);
        return wrap;
    }
}
