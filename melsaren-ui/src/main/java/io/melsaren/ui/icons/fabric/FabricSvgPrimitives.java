/*
 * Builds the individual SVG shape nodes that the sigil renderer composes, all laid out in a 24×24
 * box centred on (12, 12). The shaped helpers (rings, spikes, arcs, frames, fixed paths) work out
 * coordinates and opacity, then delegate to the raw line, path, circle and rect builders. Those
 * builders set vector-effect non-scaling-stroke so stroke width stays constant when the icon is
 * scaled. Every number goes through fmt so the attribute text is the same regardless of the
 * default locale.
 */
package io.melsaren.ui.icons.fabric;

import io.melsaren.ui.core.RenderNode;

import java.util.Locale;

final class FabricSvgPrimitives {
    private FabricSvgPrimitives() {}

    static RenderNode ring(double radius, double opacity) {
        return circle(12, 12, radius).attr("fill", "none").attr("opacity", fmt(opacity));
    }

    static RenderNode node(double x, double y, double radius) {
        return circle(x, y, radius).attr("fill", "currentColor").attr("stroke", "none");
    }

    /**
     * Draws a segment along a ray from the centre between the two radii; angle 0 with radii 4.2
     * and 10 gives (16.2, 12) to (22, 12).
     */
    static RenderNode spike(double angle, double innerRadius, double outerRadius, double opacity) {
        double x1 = 12 + Math.cos(angle) * innerRadius;
        double y1 = 12 + Math.sin(angle) * innerRadius;
        double x2 = 12 + Math.cos(angle) * outerRadius;
        double y2 = 12 + Math.sin(angle) * outerRadius;
        return line(x1, y1, x2, y2).attr("opacity", fmt(opacity));
    }

    static RenderNode branch(double x1, double y1, double x2, double y2, double opacity) {
        return line(x1, y1, x2, y2).attr("opacity", fmt(opacity));
    }

    /**
     * Produces the same line-with-opacity output as branch.
     */
    static RenderNode cut(double x1, double y1, double x2, double y2, double opacity) {
        return line(x1, y1, x2, y2).attr("opacity", fmt(opacity));
    }

    static RenderNode core(double radius) {
        return circle(12, 12, radius).attr("fill", "currentColor").attr("stroke", "none");
    }

    static RenderNode vector(String direction, double opacity) {
        // A null direction is treated like an unknown one and gets the default arrow pointing
        // toward +x.
        String d = switch (direction == null ? "" : direction) {
            case "up" -> "M12 19V5M7.5 9.5 12 5l4.5 4.5";
            case "down" -> "M12 5v14M7.5 14.5 12 19l4.5-4.5";
            case "inward" -> "M4 12h7M20 12h-7M8 8l4 4-4 4M16 8l-4 4 4 4";
            default -> "M4.5 12h14M14 7.5 18.5 12 14 16.5";
        };
        return path(d).attr("opacity", fmt(opacity));
    }

    /**
     * Traces an arc of the given radius from a point gap inside the left edge to gap inside the
     * right edge, using a relative arc command. Large-arc is 0, and sweep 1 (positive angle, which
     * is clockwise on screen) runs over the top while 0 runs under. For radius 7.7 and gap 1.2,
     * the start x is about 5.5 and the arc spans about 13 units.
     */
    static RenderNode orbit(double radius, double gap, boolean clockwise, double opacity) {
        double startX = 12 - radius + gap;
        double endX = 12 + radius - gap;
        String sweep = clockwise ? "1" : "0";
        return path("M" + fmt(startX) + " 12a" + fmt(radius) + " " + fmt(radius) + " 0 0 " + sweep + " " + fmt(endX - startX) + " 0")
            .attr("opacity", fmt(opacity));
    }

    static RenderNode seal(double opacity) {
        return path("M8.2 12.3 10.9 15l5.3-6.3").attr("opacity", fmt(opacity));
    }

    static RenderNode frame(double inset, double radius, double opacity) {
        // Centres a square by taking the inset from both sides; inset 4.8 gives a 14.4-wide square
        // from 4.8 to 19.2.
        double size = 24 - inset * 2;
        return rect(inset, inset, size, size, radius).attr("fill", "none").attr("opacity", fmt(opacity));
    }

    static RenderNode shield(double opacity) {
        return path("M12 4.5 18 6.7v4.8c0 3.7-2.4 6.2-6 7.6-3.6-1.4-6-3.9-6-7.6V6.7L12 4.5Z")
            .attr("opacity", fmt(opacity));
    }

    static RenderNode line(double x1, double y1, double x2, double y2) {
        return RenderNode.element("line")
            .attr("x1", fmt(x1)).attr("y1", fmt(y1))
            .attr("x2", fmt(x2)).attr("y2", fmt(y2))
            .attr("vector-effect", "non-scaling-stroke");
    }

    static RenderNode path(String d) {
        return RenderNode.element("path").attr("d", d).attr("vector-effect", "non-scaling-stroke");
    }

    static RenderNode circle(double cx, double cy, double r) {
        return RenderNode.element("circle")
            .attr("cx", fmt(cx)).attr("cy", fmt(cy)).attr("r", fmt(r))
            .attr("vector-effect", "non-scaling-stroke");
    }

    static RenderNode rect(double x, double y, double width, double height, double rx) {
        return RenderNode.element("rect")
            .attr("x", fmt(x)).attr("y", fmt(y)).attr("width", fmt(width)).attr("height", fmt(height))
            .attr("rx", fmt(rx)).attr("vector-effect", "non-scaling-stroke");
    }

    static String fmt(double v) {
        // Whole finite values print without decimals and all others print with two, so 12.0
        // becomes "12", 8.5 becomes "8.50", and 1/3 becomes "0.33". Locale.ROOT keeps the decimal
        // separator a dot, as SVG requires.
        if (v == Math.floor(v) && !Double.isInfinite(v)) return Integer.toString((int) v);
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
