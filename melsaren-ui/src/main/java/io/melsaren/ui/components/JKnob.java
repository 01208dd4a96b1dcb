/*
 * Draws a circular gauge inside a div marked as a slider. The gauge is an SVG with a full track
 * circle and a progress arc over it, plus optional value and label text. Range, value and step are
 * written as data and ARIA attributes. The arc length comes from where the value sits between min
 * and max.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JKnob implements JvComponent {
    private double min = 0;
    private double max = 100;
    /**
     * Not clamped to min..max. A value outside the range gives a percentage below 0 or above 100,
     * and the arc is sized from that.
     */
    private double value = 0;
    private double step = 1;
    private int size = 100;
    private int thickness = 10;
    private String color = "primary";
    private String label = "";
    private boolean showValue = true;

    private JKnob() {}

    public static JKnob create() {
        return new JKnob();
    }

    public JKnob min(double v) {
        this.min = v;
        return this;
    }

    public JKnob max(double v) {
        this.max = v;
        return this;
    }

    public JKnob value(double v) {
        this.value = v;
        return this;
    }

    public JKnob step(double v) {
        this.step = v;
        return this;
    }

    public JKnob size(int px) {
        this.size = px;
        return this;
    }

    public JKnob thickness(int t) {
        this.thickness = t;
        return this;
    }

    public JKnob color(String c) {
        this.color = c;
        return this;
    }

    public JKnob label(String l) {
        this.label = l;
        return this;
    }

    public JKnob showValue(boolean s) {
        this.showValue = s;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Position of the value within the range as a percentage; for example, value 25 with min 0
        // and max 100 gives 25.0.
        double pct = (value - min) / (max - min) * 100.0;
        RenderNode wrap = RenderNode.element("div")
                .css("j-knob j-knob--" + color)
                .attr("data-jv-component", "knob")
                .attr("data-min", fmt(min))
                .attr("data-max", fmt(max))
                .attr("data-value", fmt(value))
                .attr("data-step", fmt(step))
                .attr("role", "slider")
                .attr("aria-valuenow", fmt(value))
                .attr("aria-valuemin", fmt(min))
                .attr("aria-valuemax", fmt(max))
                .attr("style", "width:" + size + "px;height:" + size + "px");
        if (!label.isEmpty()) {
            wrap.attr("aria-label", label);
        }
        // Integer division, so an odd size such as 101 puts the centre at 50. The radius is pulled
        // in by the stroke thickness: with size 100 and thickness 10, r is 40 and the
        // circumference is about 251.33.
        int half = size / 2;
        int r = half - thickness;
        double circumference = 2 * Math.PI * r;
        // Length of the visible arc; for example, 25 percent of about 251.33 is about 62.83.
        double dash = (pct / 100.0) * circumference;
        RenderNode svg = RenderNode.element("svg")
                .attr("viewBox", "0 0 " + size + " " + size)
                .attr("width", String.valueOf(size))
                .attr("height", String.valueOf(size));
        svg.child(RenderNode.element("circle")
                .attr("cx", String.valueOf(half))
                .attr("cy", String.valueOf(half))
                .attr("r", String.valueOf(r))
                .attr("fill", "none")
                .attr("stroke-width", String.valueOf(thickness))
                .css("j-knob__track"));
        // The dash pattern is one circumference long. Offsetting it by circumference minus dash
        // leaves exactly dash units of stroke visible, so an offset of about 188.50 shows about
        // 62.83.
        svg.child(RenderNode.element("circle")
                .attr("cx", String.valueOf(half))
                .attr("cy", String.valueOf(half))
                .attr("r", String.valueOf(r))
                .attr("fill", "none")
                .attr("stroke-width", String.valueOf(thickness))
                .attr("stroke-dasharray", String.valueOf(circumference))
                .attr("stroke-dashoffset", String.valueOf(circumference - dash))
                .css("j-knob__arc"));
        wrap.child(svg);
        if (showValue) {
            wrap.child(RenderNode.element("span").css("j-knob__value").textChild(fmt(value)));
        }
        // The label is both set as aria-label above and shown here as visible text.
        if (!label.isEmpty()) {
            wrap.child(RenderNode.element("span").css("j-knob__label").textChild(label));
        }
        return wrap;
    }

    /**
     * Drops the fractional part for whole numbers, so 5.0 prints as "5" while 2.5 stays "2.5".
     */
    private static String fmt(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
