/*
 * Renders a two-thumb range slider as a div that carries every bound as a data attribute, plus two
 * native range inputs for the lower and upper thumbs. Chained setters store the numbers, the color
 * and the drag flag. renderNode formats each number through fmt, so whole values print without a
 * trailing ".0".
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Dual-thumb range slider. */
public final class JRange implements JvComponent {
    /**
     * By default the range is 0..100 with step 1, and the whole span is selected.
     */
    private double min = 0;
    private double max = 100;
    private double from = 0;
    private double to = 100;
    private double step = 1;
    private String color = "primary";
    /**
     * drag is true by default. It gates the data-drag-range attribute, which is emitted only while
     * the flag is true.
     */
    private boolean drag = true;

    private JRange() {
    }

    public static JRange create() {
        return new JRange();
    }

    public JRange min(double v) {
        this.min = v;
        return this;
    }

    public JRange max(double v) {
        this.max = v;
        return this;
    }

    public JRange from(double v) {
        this.from = v;
        return this;
    }

    public JRange to(double v) {
        this.to = v;
        return this;
    }

    public JRange step(double v) {
        this.step = v;
        return this;
    }

    public JRange color(String c) {
        this.color = c;
        return this;
    }

    public JRange drag(boolean d) {
        this.drag = d;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var wrap = RenderNode.element("div")
                .css("j-range").css("j-range--" + color)
                .attr("data-jv-component", "range")
                .attr("data-min", fmt(min)).attr("data-max", fmt(max))
                .attr("data-from", fmt(from)).attr("data-to", fmt(to))
                .attr("data-step", fmt(step));
        if (drag) wrap.attr("data-drag-range", "true");

        // Both inputs share min, max and step. They differ only in their class and in their
        // starting value, from or to.
        var from_ = RenderNode.element("input")
                .attr("type", "range").css("j-range__from")
                .attr("min", fmt(min)).attr("max", fmt(max))
                .attr("value", fmt(from)).attr("step", fmt(step));
        var to_ = RenderNode.element("input")
                .attr("type", "range").css("j-range__to")
                .attr("min", fmt(min)).attr("max", fmt(max))
                .attr("value", fmt(to)).attr("step", fmt(step));
        wrap.child(from_).child(to_);
        return wrap;
    }

    /**
     * Whole numbers print as integers and other values as Java doubles, so 5.0 gives "5" and 2.5
     * gives "2.5". The long cast keeps the sign, so -3.0 gives "-3".
     */
    private static String fmt(double d) {
        return d == Math.floor(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
