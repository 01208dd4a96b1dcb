/*
 * Base for the named spinner components: each subclass supplies a variant name, and this class
 * holds the shared size, color and label settings and renders them as an accessible SVG. The type
 * parameter lets the fluent setters return the subclass type, so chained calls keep it. renderNode
 * builds the svg root, applies the color, then asks renderGlyph to append shapes chosen by the
 * variant name. Many names share one glyph and differ only in their modifier class and data
 * attribute. Glyphs draw in currentColor within a 50 by 50 viewBox, so they scale with size and
 * follow the CSS text color.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * Shared base for the SVG spinner variants.
 */
public abstract class JSpinnerVariant<T extends JSpinnerVariant<T>> implements JvComponent {
    /**
     * Name as returned by JComponentSupport.token. It feeds the modifier class, the
     * data-spinner-type attribute and the glyph switch.
     */
    private final String variant;
    /**
     * Kept as a CSS length string and used for both width and height. size(String) stores its
     * argument unchanged, so lengths other than px can be given.
     */
    private String size = "24px";
    private String color = "primary";
    private String label = "Loading";

    protected JSpinnerVariant(String variant) {
        this.variant = JComponentSupport.token(variant);
    }

    /**
     * Appends the unit, e.g. size(32) stores "32px".
     */
    public T size(int px) {
        this.size = px + "px";
        return self();
    }

    public T size(String size) {
        this.size = size;
        return self();
    }

    public T color(String color) {
        this.color = color;
        return self();
    }

    public T label(String label) {
        this.label = label;
        return self();
    }

    /**
     * The unchecked cast holds only while each subclass names itself as T, as every shown subclass
     * does.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    @Override
    public RenderNode renderNode() {
        // Because of the 0 0 50 50 viewBox, glyph coordinates stay fixed while width and height
        // scale the drawing.
        RenderNode svg = RenderNode.element("svg")
                .css("j-spinner")
                .css("j-spinner--" + variant)
                .attr("role", "status")
                .attr("aria-label", label)
                .attr("data-spinner-type", variant)
                .attr("width", size)
                .attr("height", size)
                .attr("viewBox", "0 0 50 50")
                .attr("focusable", "false");
        // Color goes through JComponentSupport.textColor with the j-spinner-- prefix before any
        // glyph shape is appended.
        JComponentSupport.textColor(svg, "j-spinner--", color);
        renderGlyph(svg);
        return svg;
    }

    protected void renderGlyph(RenderNode svg) {
        // Shared glyphs: audio and bars draw bars; ball, dots, facebook and grid draw dots; box
        // and cube draw box; ios, orbit, oval, puff, radio, rings and tail draw ring. Any other
        // name falls through to the material arc.
        switch (variant) {
            case "audio" -> bars(svg);
            case "bars" -> bars(svg);
            case "ball" -> dots(svg);
            case "box" -> box(svg);
            case "clock" -> clock(svg);
            case "comment" -> comment(svg);
            case "cube" -> box(svg);
            case "dots" -> dots(svg);
            case "facebook" -> dots(svg);
            case "gears" -> gears(svg);
            case "grid" -> dots(svg);
            case "hearts" -> hearts(svg);
            case "hourglass" -> hourglass(svg);
            case "infinity" -> infinity(svg);
            case "ios" -> ring(svg);
            case "orbit" -> ring(svg);
            case "oval" -> ring(svg);
            case "pie" -> pie(svg);
            case "puff" -> ring(svg);
            case "radio" -> ring(svg);
            case "rings" -> ring(svg);
            case "tail" -> ring(svg);
            default -> material(svg);
        }
    }

    /**
     * Draws a faint full circle at .25 opacity as the track, plus a quarter arc from (45,25) to
     * (25,45) on the same radius 20.
     */
    private static void material(RenderNode svg) {
        svg.child(RenderNode.element("circle")
                .css("j-spinner__track")
                .attr("cx", "25")
                .attr("cy", "25")
                .attr("r", "20")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4")
                .attr("stroke-opacity", ".25"));
        svg.child(RenderNode.element("path")
                .css("j-spinner__path")
                .attr("d", "M45 25a20 20 0 0 1-20 20")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4")
                .attr("stroke-linecap", "round"));
    }

    /**
     * Places four bars at x 8, 17, 26 and 35. Odd bars start 8 lower and are 8 shorter, so every
     * bar ends at y 40 (10+30 and 18+22).
     */
    private static void bars(RenderNode svg) {
        for (int i = 0; i < 4; i++) {
            svg.child(RenderNode.element("rect")
                    .css("j-spinner__bar")
                    .attr("x", String.valueOf(8 + i * 9))
                    .attr("y", String.valueOf(10 + (i % 2) * 8))
                    .attr("width", "5")
                    .attr("height", String.valueOf(30 - (i % 2) * 8))
                    .attr("rx", "2")
                    .attr("fill", "currentColor"));
        }
    }

    /**
     * Places three dots of r 4 on the middle line at cx 14, 25 and 36, 11 apart and centered on
     * 25.
     */
    private static void dots(RenderNode svg) {
        for (int i = 0; i < 3; i++) {
            svg.child(RenderNode.element("circle")
                    .css("j-spinner__dot")
                    .attr("cx", String.valueOf(14 + i * 11))
                    .attr("cy", "25")
                    .attr("r", "4")
                    .attr("fill", "currentColor"));
        }
    }

    /**
     * A 26 by 26 square starting at 12, so its center is at 25.
     */
    private static void box(RenderNode svg) {
        svg.child(RenderNode.element("rect")
                .css("j-spinner__box")
                .attr("x", "12")
                .attr("y", "12")
                .attr("width", "26")
                .attr("height", "26")
                .attr("rx", "4")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4"));
    }

    /**
     * Draws a face of radius 20 and two hands from the center, one up to y 13 and one right to x
     * 37.
     */
    private static void clock(RenderNode svg) {
        svg.child(RenderNode.element("circle")
                .css("j-spinner__clock-face")
                .attr("cx", "25")
                .attr("cy", "25")
                .attr("r", "20")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "3"));
        svg.child(RenderNode.element("path")
                .css("j-spinner__clock-hand")
                .attr("d", "M25 25V13M25 25h12")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "3")
                .attr("stroke-linecap", "round"));
    }

    /**
     * The bubble comes first and the dots after, so in document order the dots paint over it. The
     * bubble spans y 14 to 37, which holds the dots' line at 25.
     */
    private static void comment(RenderNode svg) {
        svg.child(RenderNode.element("path")
                .css("j-spinner__comment")
                .attr("d", "M12 14h26a6 6 0 0 1 6 6v11a6 6 0 0 1-6 6H25l-9 7v-7h-4a6 6 0 0 1-6-6V20a6 6 0 0 1 6-6z")
                .attr("fill", "currentColor"));
        dots(svg);
    }

    /**
     * The larger circle sits at (20,25) with r 9. The smaller one sits at (33,22) with r 6 and a
     * thinner stroke.
     */
    private static void gears(RenderNode svg) {
        svg.child(RenderNode.element("circle")
                .css("j-spinner__gear")
                .attr("cx", "20")
                .attr("cy", "25")
                .attr("r", "9")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4"));
        svg.child(RenderNode.element("circle")
                .css("j-spinner__gear")
                .attr("cx", "33")
                .attr("cy", "22")
                .attr("r", "6")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "3"));
    }

    private static void hearts(RenderNode svg) {
        svg.child(RenderNode.element("path")
                .css("j-spinner__heart")
                .attr("d", "M25 41S8 31 8 18a9 9 0 0 1 16-5 9 9 0 0 1 16 5c0 13-15 23-15 23z")
                .attr("fill", "currentColor"));
    }

    /**
     * Closed outline from y 8 to 42 that narrows to a waist at y 25, between x 23 and 27.
     */
    private static void hourglass(RenderNode svg) {
        svg.child(RenderNode.element("path")
                .css("j-spinner__hourglass")
                .attr("d", "M15 8h20v7l-8 10 8 10v7H15v-7l8-10-8-10z")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4")
                .attr("stroke-linejoin", "round"));
    }

    private static void infinity(RenderNode svg) {
        svg.child(RenderNode.element("path")
                .css("j-spinner__infinity")
                .attr("d", "M15 25c0-6 4-10 9-10 8 0 10 20 18 20 5 0 8-4 8-10s-3-10-8-10c-8 0-10 20-18 20-5 0-9-4-9-10z")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4")
                .attr("stroke-linecap", "round"));
    }

    /**
     * A circle of radius 18 has a circumference of about 113. The dash pattern of 34 plus a 90 gap
     * is longer than that, so only one arc of about 30 percent shows.
     */
    private static void ring(RenderNode svg) {
        svg.child(RenderNode.element("circle")
                .css("j-spinner__ring")
                .attr("cx", "25")
                .attr("cy", "25")
                .attr("r", "18")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "4")
                .attr("stroke-dasharray", "34 90")
                .attr("stroke-linecap", "round"));
    }

    /**
     * Starts at the center, goes up to (25,5), then takes a large clockwise arc to (5,25), which
     * yields a three-quarter disc at .72 opacity.
     */
    private static void pie(RenderNode svg) {
        svg.child(RenderNode.element("path")
                .css("j-spinner__pie")
                .attr("d", "M25 25V5a20 20 0 1 1-20 20z")
                .attr("fill", "currentColor")
                .attr("fill-opacity", ".72"));
    }

}
