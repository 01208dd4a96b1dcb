/*
 * Builds a circular progress ring as an inline SVG inside a div: create sets a value,
 * indeterminate leaves the negative default, and renderNode derives the radius, circumference and
 * dash length from size, thickness, value and max. A negative value adds an indeterminate modifier
 * class, omits the aria value attributes and draws a full ring. A non-empty track colour adds an
 * unfilled circle beneath the arc.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * A circular progress indicator. Emits an
 * inline SVG ring, with an optional centred label.
 *
 * <pre>{@code
 * JCircularProgress.create(65).color("primary").label("65%");
 * JCircularProgress.indeterminate();
 * }</pre>
 */
public final class JCircularProgress implements JvComponent {

    /**
     * Any negative value, including one passed to create, renders the indeterminate form.
     */
    private double value = -1;        // < 0 means indeterminate
    private double max = 100;
    private int size = 56;
    private int thickness = 4;
    private String color = "primary";
    private String trackColor = "";
    private String label = "";

    private JCircularProgress() { }

    /** A determinate progress ring at the given value (of {@link #max(double)}). */
    public static JCircularProgress create(double value) {
        JCircularProgress c = new JCircularProgress();
        c.value = value;
        return c;
    }

    /** An indeterminate spinner. */
    public static JCircularProgress indeterminate() {
        return new JCircularProgress();
    }

    /** The maximum value (default 100). */
    public JCircularProgress max(double m) {
        this.max = m;
        return this;
    }

    /** The diameter in px. */
    public JCircularProgress size(int px) {
        this.size = px;
        return this;
    }

    /** The ring stroke thickness in px. */
    public JCircularProgress thickness(int px) {
        this.thickness = px;
        return this;
    }

    /** The colour token. */
    public JCircularProgress color(String token) {
        this.color = token;
        return this;
    }

    /** The track colour token; a non-empty value renders the unfilled track ring. */
    public JCircularProgress trackColor(String token) {
        this.trackColor = token;
        return this;
    }

    /** A centred label (e.g. the percentage). */
    public JCircularProgress label(String text) {
        this.label = text;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        boolean indeterminate = value < 0;
        int half = size / 2;
        // Integer halving and the stroke inset set the geometry: the default size 56 and thickness
        // 4 give centre 28, radius 24 and a circumference of about 150.8.
        int r = half - thickness;
        double circumference = 2 * Math.PI * r;
        // The arc shows value/max of the ring through the dash offset: 65 of 100 gives a dash of
        // about 98.02 and an offset of about 52.78, while the indeterminate case uses the full
        // circumference, so its offset is 0.
        double dash = indeterminate ? circumference : (value / max) * circumference;

        RenderNode wrap = RenderNode.element("div")
                .css("j-circular-progress j-circular-progress--" + color)
                .attr("role", "progressbar")
                .attr("style", "width:" + size + "px;height:" + size + "px");
        if (indeterminate) {
            wrap.css("j-circular-progress--indeterminate");
        }
        if (!indeterminate) {
            // aria-valuenow is a truncated percentage, which is why valuemax stays 100 whatever
            // max is; 2 of 3 reports 66.
            wrap.attr("aria-valuenow", String.valueOf((int) ((value / max) * 100)))
                .attr("aria-valuemin", "0")
                .attr("aria-valuemax", "100");
        }

        RenderNode svg = RenderNode.element("svg")
                .attr("viewBox", "0 0 " + size + " " + size)
                .attr("width", String.valueOf(size))
                .attr("height", String.valueOf(size));
        // The track circle is added before the arc so the arc paints over it.
        if (!trackColor.isEmpty()) {
            svg.child(RenderNode.element("circle")
                    .attr("cx", String.valueOf(half)).attr("cy", String.valueOf(half))
                    .attr("r", String.valueOf(r)).attr("fill", "none")
                    .attr("stroke-width", String.valueOf(thickness))
                    .css("j-circular-progress__track"));
        }
        RenderNode circle = RenderNode.element("circle")
                .attr("cx", String.valueOf(half)).attr("cy", String.valueOf(half))
                .attr("r", String.valueOf(r)).attr("fill", "none")
                .attr("stroke-width", String.valueOf(thickness))
                .attr("stroke-dasharray", String.valueOf(circumference))
                .attr("stroke-dashoffset", String.valueOf(circumference - dash))
                .css("j-circular-progress__arc");
        svg.child(circle);
        wrap.child(svg);
        if (!label.isEmpty()) {
            wrap.child(RenderNode.element("span")
                    .css("j-circular-progress__label").textChild(label));
        }
        return wrap;
    }
}
