/*
 * Renders a chart as an inline SVG inside a figure: static factories fix the chart type (sparkline
 * also shrinks the size and hides the axis), chained setters append values and labels or adjust
 * size, color, axis and title, and renderNode dispatches on the type to renderBars, renderLine or
 * renderPie. The bar and line renderers share max() for vertical scaling and padding() for the
 * plot margin, while the pie works from the sum of the values. Every coordinate goes through fmt,
 * so whole numbers print without decimals and others with two. Values and labels are only ever
 * appended to.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dependency-free chart (bar / line / area / pie) rendered entirely
 * as inline SVG. Nothing is fetched at runtime. Data points are plain
 * {@code double}s.
 *
 * <pre>{@code
 * JChart.bar().labels("Jan","Feb","Mar").values(40,65,52).title("Sales")
 * JChart.sparkline().values(1,4,2,7,3,9)
 * JChart.pie().value(30).value(45).value(25).labels("A","B","C")
 * }</pre>
 */
public final class JChart implements JvComponent {

    /** Supported chart kinds. */
    public enum Type { BAR, LINE, AREA, PIE, SPARKLINE }

    /** categorical palette, used round-robin for bars and pie slices */
    private static final String[] PALETTE = {
        "#4f46e5", "#06b6d4", "#10b981", "#f59e0b", "#ef4444",
        "#8b5cf6", "#ec4899", "#14b8a6", "#f97316", "#64748b"
    };

    private final Type type;
    /**
     * Values and labels are separate lists matched by index; each values() or labels() call
     * appends, so calling twice extends the list rather than replacing it.
     */
    private final List<Double> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    private int width = 320;
    private int height = 160;
    /**
     * Defaults to the first palette colour and is used only by the line, sparkline and area
     * renderers.
     */
    private String stroke = PALETTE[0];
    private boolean showAxis = true;
    private String title = "";

    private JChart(Type type) {
        this.type = type;
    }

    /** Build a chart of the given {@link Type}. */
    public static JChart of(Type type) {
        // A null type falls back to a bar chart.
        return new JChart(type == null ? Type.BAR : type);
    }

    /** A bar chart. */
    public static JChart bar() {
        return new JChart(Type.BAR);
    }

    /** A line chart. */
    public static JChart line() {
        return new JChart(Type.LINE);
    }

    /** An area chart (filled line). */
    public static JChart area() {
        return new JChart(Type.AREA);
    }

    /** A pie chart. */
    public static JChart pie() {
        return new JChart(Type.PIE);
    }

    /** A tiny, axis-less sparkline (small default size). */
    public static JChart sparkline() {
        JChart c = new JChart(Type.SPARKLINE);
        c.width = 120;
        c.height = 32;
        c.showAxis = false;
        return c;
    }

    /** Append one data value. */
    public JChart value(double v) {
        values.add(v);
        return this;
    }

    /** Append several data values. */
    public JChart values(double... v) {
        for (double d : v) {
            values.add(d);
        }
        return this;
    }

    /** Append several data values from a list of numbers. */
    public JChart values(List<? extends Number> v) {
        if (v != null) {
            for (Number n : v) {
                values.add(n.doubleValue());
            }
        }
        return this;
    }

    /** Per-point labels (used as tooltips on bars and pie slices, aligned by index). */
    public JChart labels(String... l) {
        for (String s : l) {
            // Null labels become empty strings so tooltip text never contains the word null.
            labels.add(s == null ? "" : s);
        }
        return this;
    }

    /** The SVG viewBox width/height in px. */
    public JChart size(int widthPx, int heightPx) {
        // Each dimension is kept at least 1, e.g. size(0, -5) gives a 1 by 1 viewBox.
        this.width = Math.max(1, widthPx);
        this.height = Math.max(1, heightPx);
        return this;
    }

    /** The stroke/fill color of line and area charts. */
    public JChart color(String hex) {
        // Null or blank input keeps the previous colour; otherwise the trimmed string is used as
        // given.
        if (hex != null && !hex.isBlank()) {
            this.stroke = hex.trim();
        }
        return this;
    }

    /** Show or hide the baseline axis. */
    public JChart axis(boolean show) {
        this.showAxis = show;
        return this;
    }

    /** Accessible title / caption. */
    public JChart title(String text) {
        this.title = text == null ? "" : text;
        return this;
    }

    public Type type() {
        return type;
    }

    public List<Double> data() {
        // Returns an unmodifiable snapshot, so later value() calls do not show up in it.
        return List.copyOf(values);
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("figure")
                .css("j-chart")
                .css("j-chart--" + type.name().toLowerCase(Locale.ROOT))
                .attr("data-jv-chart", type.name().toLowerCase(Locale.ROOT));

        RenderNode svg = RenderNode.element("svg")
                .css("j-chart__svg")
                .attr("viewBox", "0 0 " + width + " " + height)
                .attr("width", String.valueOf(width))
                .attr("height", String.valueOf(height))
                .attr("role", "img")
                .attr("preserveAspectRatio", "none");
        // Without a title the label falls back to the lowercased type name, e.g. "pie chart".
        svg.attr("aria-label", title.isBlank() ? type.name().toLowerCase(Locale.ROOT) + " chart" : title);

        // Each enum constant has a branch; LINE and SPARKLINE share the unfilled line renderer and
        // differ only in their size defaults, axis and stroke width.
        switch (type) {
            case BAR -> renderBars(svg);
            case LINE, SPARKLINE -> renderLine(svg, false);
            case AREA -> renderLine(svg, true);
            case PIE -> renderPie(svg);
        }
        wrap.child(svg);
        // A set title appears twice: as the svg aria-label and as a visible figcaption.
        if (!title.isBlank()) {
            wrap.child(RenderNode.element("figcaption").css("j-chart__caption").textChild(title));
        }
        return wrap;
    }

    // ---------------------------------------------------------------- scene

    private double max() {
        // Starts at 0, so negative values never raise the scale, and if nothing is positive the
        // result is 1, which keeps the divisions in the renderers finite; for 40, 65, 52 it
        // returns 65.
        double m = 0.0d;
        for (double v : values) {
            m = Math.max(m, v);
        }
        return m == 0.0d ? 1.0d : m;
    }

    private int padding() {
        // The plot area is inset by this margin on all four sides.
        return showAxis ? 24 : 2;
    }

    private void renderBars(RenderNode svg) {
        if (values.isEmpty()) {
            return;
        }
        int pad = padding();
        double max = max();
        double plotW = width - pad * 2.0d;
        double plotH = height - pad * 2.0d;
        // Each value gets an equal slot and its bar fills 70% of it, centred; at the default 320
        // by 160 with an axis, pad 24 gives a 272 by 112 plot, so for three values the slot is
        // about 90.67, the bar about 63.47 wide and the first bar starts at x 37.6.
        double slot = plotW / values.size();
        double barW = slot * 0.7d;
        for (int i = 0; i < values.size(); i++) {
            // Heights scale to the largest value: with max 65, a 65 bar is 112 tall at y 24 and a
            // 40 bar about 68.92 tall at y 67.08, so all bars share the bottom edge at y 136.
            double h = plotH * (values.get(i) / max);
            double x = pad + i * slot + (slot - barW) / 2.0d;
            double y = pad + (plotH - h);
            // Colours cycle through the ten palette entries, so the eleventh bar reuses the first
            // colour.
            String fill = PALETTE[i % PALETTE.length];
            RenderNode rect = RenderNode.element("rect")
                    .css("j-chart__bar")
                    .attr("x", fmt(x)).attr("y", fmt(y))
                    .attr("width", fmt(barW)).attr("height", fmt(h))
                    .attr("fill", fill).attr("rx", "2");
            // Values beyond the label list get no title tooltip, and labels beyond the values are
            // ignored.
            if (i < labels.size()) {
                rect.child(RenderNode.element("title").textChild(labels.get(i) + ": " + fmt(values.get(i))));
            }
            svg.child(rect);
        }
        if (showAxis) {
            svg.child(baseline(pad));
        }
    }

    private void renderLine(RenderNode svg, boolean fillArea) {
        if (values.isEmpty()) {
            return;
        }
        int pad = padding();
        double max = max();
        double plotW = width - pad * 2.0d;
        double plotH = height - pad * 2.0d;
        int n = values.size();
        StringBuilder points = new StringBuilder();
        // A single point would divide by zero, so its step is 0 and it sits at the left edge. For
        // a sparkline of 1,4,2,7,3,9 at 120 by 32, pad is 2, the plot is 116 wide, the step is
        // 23.2, and the first point lands at 2,26.89 because 1 of max 9 lifts it 3.11 of the 28 px
        // plot height.
        double stepX = n == 1 ? 0.0d : plotW / (n - 1);
        double firstX = pad;
        double lastX = pad;
        for (int i = 0; i < n; i++) {
            double x = pad + i * stepX;
            double y = pad + (plotH - plotH * (values.get(i) / max));
            if (i == 0) {
                firstX = x;
            }
            lastX = x;
            if (points.length() > 0) {
                points.append(' ');
            }
            points.append(fmt(x)).append(',').append(fmt(y));
        }
        // The area path reuses the point list, turning each separating space into a line-to, then
        // drops to the plot bottom at the last x, runs back to the first x and closes; this works
        // because fmt never emits spaces. It is added before the polyline so the line paints over
        // the fill.
        if (fillArea) {
            String d = "M " + points.toString().replace(" ", " L ")
                    + " L " + fmt(lastX) + "," + fmt(pad + plotH)
                    + " L " + fmt(firstX) + "," + fmt(pad + plotH) + " Z";
            svg.child(RenderNode.element("path")
                    .css("j-chart__area")
                    .attr("d", d)
                    .attr("fill", stroke)
                    .attr("fill-opacity", "0.15"));
        }
        svg.child(RenderNode.element("polyline")
                .css("j-chart__line")
                .attr("points", points.toString())
                .attr("fill", "none")
                .attr("stroke", stroke)
                .attr("stroke-width", type == Type.SPARKLINE ? "1.5" : "2")
                .attr("stroke-linejoin", "round")
                .attr("stroke-linecap", "round"));
        if (showAxis) {
            svg.child(baseline(pad));
        }
    }

    private void renderPie(RenderNode svg) {
        if (values.isEmpty()) {
            return;
        }
        double total = 0.0d;
        for (double v : values) {
            total += v;
        }
        // A zero or negative sum leaves the pie empty instead of dividing by it.
        if (total <= 0.0d) {
            return;
        }
        double cx = width / 2.0d;
        double cy = height / 2.0d;
        // The radius is the smaller half-dimension minus 2, e.g. 78 for a 320 by 160 chart centred
        // at 160,80.
        double r = Math.min(cx, cy) - 2.0d;
        double angle = -90.0d; // start at 12 o'clock
        for (int i = 0; i < values.size(); i++) {
            // Each slice sweeps its share of 360 degrees and the next starts where it ended; for
            // 30, 45, 25 the sweeps are 108, 162 and 90, so the first slice runs from -90 to 18.
            double sweep = 360.0d * (values.get(i) / total);
            double end = angle + sweep;
            String path = arcPath(cx, cy, r, angle, end);
            String fill = PALETTE[i % PALETTE.length];
            RenderNode slice = RenderNode.element("path")
                    .css("j-chart__slice")
                    .attr("d", path)
                    .attr("fill", fill);
            if (i < labels.size()) {
                slice.child(RenderNode.element("title").textChild(labels.get(i) + ": " + fmt(values.get(i))));
            }
            svg.child(slice);
            angle = end;
        }
    }

    private static String arcPath(double cx, double cy, double r, double startDeg, double endDeg) {
        // A full-circle slice would start and end at the same point, which SVG skips, so it is
        // drawn as two half arcs instead.
        if (endDeg - startDeg >= 360.0d) {
            return "M " + fmt(cx - r) + " " + fmt(cy)
                    + " A " + fmt(r) + " " + fmt(r) + " 0 1 0 " + fmt(cx + r) + " " + fmt(cy)
                    + " A " + fmt(r) + " " + fmt(r) + " 0 1 0 " + fmt(cx - r) + " " + fmt(cy) + " Z";
        }
        // The wedge runs from the centre out to the end-angle point and arcs back to the
        // start-angle point with sweep flag 0; the large-arc flag is set only once the sweep
        // exceeds 180 degrees, so a 162 degree slice uses 0.
        double[] start = polar(cx, cy, r, endDeg);
        double[] end = polar(cx, cy, r, startDeg);
        int largeArc = (endDeg - startDeg) <= 180.0d ? 0 : 1;
        return "M " + fmt(cx) + " " + fmt(cy)
                + " L " + fmt(start[0]) + " " + fmt(start[1])
                + " A " + fmt(r) + " " + fmt(r) + " 0 " + largeArc + " 0 "
                + fmt(end[0]) + " " + fmt(end[1]) + " Z";
    }

    private static double[] polar(double cx, double cy, double r, double deg) {
        // Angles are in degrees with y growing downward, so -90 maps to the top point cx, cy - r
        // and increasing angles turn clockwise on screen.
        double rad = Math.toRadians(deg);
        return new double[] {cx + r * Math.cos(rad), cy + r * Math.sin(rad)};
    }

    private RenderNode baseline(int pad) {
        // Drawn along the bottom of the plot area at height - pad, the same y as pad + plotH used
        // by the bars and the area fill.
        return RenderNode.element("line")
                .css("j-chart__axis")
                .attr("x1", fmt(pad)).attr("y1", fmt(height - pad))
                .attr("x2", fmt(width - pad)).attr("y2", fmt(height - pad))
                .attr("stroke", "#cbd5e1").attr("stroke-width", "1");
    }

    private static String fmt(double v) {
        // Trim needless decimals for clean SSR output while keeping precision
        // for fractional coordinates.
        if (v == Math.rint(v) && !Double.isInfinite(v)) {
            // Whole values print as integers (24.0 gives 24) and others round to two places
            // (67.0769 gives 67.08); infinities skip the long cast and go to the formatter
            // instead.
            return String.valueOf((long) v);
        }
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
