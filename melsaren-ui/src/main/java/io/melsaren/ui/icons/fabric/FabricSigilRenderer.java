/*
 * Turns a FabricIconDefinition into a 24×24 SVG tree of RenderNodes, in an expanded or a compact
 * mode that changes stroke width, mark sizes and how many optional marks appear. The public entry
 * points only pick the mode. The private render builds the root svg with the definition's fields
 * stamped as data attributes, then appends children in a fixed order: the geometry chosen by
 * def.geometry(), an optional context mark, then dots placed from the seed. SVG paints later
 * children on top, so the dots and context mark overlay the geometry. Each shape comes from
 * FabricSvgPrimitives, and every varying choice here is read from seed bits or string fields, with
 * no random source.
 */
package io.melsaren.ui.icons.fabric;

import io.melsaren.ui.core.RenderNode;

/**
 * Renders Fabric IR → canonical Java RenderNode tree.
 * All geometry is derived from IR fields. No randomness.
 * Seeded decisions are derived deterministically from the definition's seed.
 */
public final class FabricSigilRenderer {
    private FabricSigilRenderer() {}

    public static RenderNode render(FabricIconDefinition definition) {
        return render(definition, "expanded");
    }

    public static RenderNode renderCompact(FabricIconDefinition definition) {
        return render(definition, "compact");
    }

    private static RenderNode render(FabricIconDefinition def, String mode) {
        // Any mode string other than "compact" renders as expanded, though the given string is
        // still written to data-fabric-mode.
        boolean compact = "compact".equals(mode);
        // The palette feeds the data-fabric-accent attribute and is passed on to the fallback
        // radial geometry.
        CspColor.SemanticPalette palette = CspColor.semanticPalette(def);
        // Compact uses a heavier stroke (1.8 vs 1.45) so it stays legible when drawn small. The
        // seed is written unsigned, so a seed of -1 appears as "4294967295".
        RenderNode svg = RenderNode.element("svg")
            .css(compact
                ? "j-fabric-icon__svg j-fabric-sigil j-fabric-sigil--compact"
                : "j-fabric-icon__svg j-fabric-sigil j-fabric-sigil--expanded")
            .attr("viewBox", "0 0 24 24")
            .attr("xmlns", "http://www.w3.org/2000/svg")
            .attr("fill", "none")
            .attr("stroke", "currentColor")
            .attr("stroke-width", compact ? "1.8" : "1.45")
            .attr("stroke-linecap", "round")
            .attr("stroke-linejoin", "round")
            .attr("aria-hidden", "true")
            .attr("focusable", "false")
            .attr("data-fabric-token", def.token())
            .attr("data-fabric-version", def.version())
            .attr("data-fabric-mode", mode)
            .attr("data-fabric-family", def.family())
            .attr("data-fabric-intent", def.intent())
            .attr("data-fabric-geometry", def.geometry())
            .attr("data-fabric-seed", Integer.toUnsignedString(def.seed()))
            .attr("data-fabric-accent", palette.accent());

        // Geometry must be appended first because the context mark and personality dots are meant
        // to paint over it.
        composeGeometry(svg, def, compact, palette);
        appendContext(svg, def.context(), compact);
        appendPersonality(svg, def.seed(), compact);
        return svg;
    }

    private static void composeGeometry(RenderNode svg, FabricIconDefinition def, boolean compact, CspColor.SemanticPalette palette) {
        // Matching is exact and case-sensitive; any unlisted geometry string falls through to
        // radial. A null geometry would make this String switch throw NullPointerException, so a
        // non-null value is a precondition.
        switch (def.geometry()) {
            case "expansion" -> expansion(svg, def, compact);
            case "collapse" -> collapse(svg, compact);
            case "split" -> split(svg, compact);
            case "branching" -> branching(svg, compact);
            case "shield" -> shield(svg, compact);
            case "vector" -> vector(svg, def, compact);
            case "orbit" -> orbit(svg, def, compact);
            case "layered" -> layered(svg, def, compact);
            case "seal" -> seal(svg, compact);
            case "frame" -> frame(svg, def, compact);
            default -> radial(svg, def, compact, palette);
        }
    }

    private static void expansion(RenderNode svg, FabricIconDefinition def, boolean compact) {
        if (!compact) svg.child(FabricSvgPrimitives.ring(8.5, 0.34));
        int spokes = compact ? 4 : 8;
        // The low seed byte rotates all spokes together by up to 0.22 radians; for example a low
        // byte of 0x80 gives 128/255*0.22 ≈ 0.11 rad.
        double offset = (def.seed() & 0xff) / 255.0 * 0.22;
        for (int i = 0; i < spokes; i++) {
            double angle = Math.PI * 2 * i / spokes + offset;
            svg.child(FabricSvgPrimitives.spike(angle, compact ? 5.2 : 4.2, compact ? 8.8 : 10.0, compact ? 0.58 : 0.46));
        }
        svg.child(FabricSvgPrimitives.line(12, 7.2, 12, 16.8));
        svg.child(FabricSvgPrimitives.line(7.2, 12, 16.8, 12));
        svg.child(FabricSvgPrimitives.core(compact ? 1.25 : 1.45));
    }

    private static void collapse(RenderNode svg, boolean compact) {
        svg.child(FabricSvgPrimitives.path("M5.5 7.2a7.8 7.8 0 0 1 5.3-3.1").attr("opacity", "0.62"));
        svg.child(FabricSvgPrimitives.path("M18.5 16.8a7.8 7.8 0 0 1-5.3 3.1").attr("opacity", "0.62"));
        svg.child(FabricSvgPrimitives.cut(8.2, 8.2, 15.8, 15.8, 0.95));
        svg.child(FabricSvgPrimitives.cut(15.8, 8.2, 8.2, 15.8, 0.95));
        svg.child(FabricSvgPrimitives.branch(5.2, 12, 8.4, 12, 0.45));
        svg.child(FabricSvgPrimitives.branch(18.8, 12, 15.6, 12, 0.45));
        if (!compact) svg.child(FabricSvgPrimitives.frame(5.4, 1.4, 0.20).attr("stroke-dasharray", "1.4 2.4"));
    }

    private static void split(RenderNode svg, boolean compact) {
        svg.child(FabricSvgPrimitives.frame(5.2, 1.6, compact ? 0.26 : 0.34));
        svg.child(FabricSvgPrimitives.cut(7.0, 17.0, 17.0, 7.0, 0.88));
        svg.child(FabricSvgPrimitives.branch(9.0, 9.0, 6.6, 6.6, 0.55));
        svg.child(FabricSvgPrimitives.branch(15.0, 15.0, 17.4, 17.4, 0.55));
        svg.child(FabricSvgPrimitives.node(7.0, 17.0, 0.8));
        svg.child(FabricSvgPrimitives.node(17.0, 7.0, 0.8));
        if (!compact) {
            svg.child(FabricSvgPrimitives.line(7.2, 12, 11.2, 12).attr("opacity", "0.32"));
            svg.child(FabricSvgPrimitives.line(12.8, 12, 16.8, 12).attr("opacity", "0.32"));
        }
    }

    private static void branching(RenderNode svg, boolean compact) {
        // Compact uses three shorter branches instead of four so the ends stay apart at small
        // sizes; each row is an {x, y} end point joined to the centre.
        double[][] ends = compact
            ? new double[][]{{6.4, 12}, {17.6, 7.2}, {17.6, 16.8}}
            : new double[][]{{5.4, 12}, {16.8, 5.7}, {18.4, 12}, {16.8, 18.3}};
        for (double[] end : ends) {
            svg.child(FabricSvgPrimitives.branch(12, 12, end[0], end[1], 0.72));
            svg.child(FabricSvgPrimitives.node(end[0], end[1], compact ? 1.15 : 1.05));
        }
        svg.child(FabricSvgPrimitives.core(1.35));
    }

    private static void shield(RenderNode svg, boolean compact) {
        svg.child(FabricSvgPrimitives.shield(0.94));
        svg.child(FabricSvgPrimitives.line(8.6, 12, 15.4, 12).attr("opacity", "0.58"));
        svg.child(FabricSvgPrimitives.line(10.0, 12, 10.0, 10.2).attr("opacity", "0.58"));
        svg.child(FabricSvgPrimitives.line(14.0, 12, 14.0, 10.2).attr("opacity", "0.58"));
        if (!compact) svg.child(FabricSvgPrimitives.ring(5.1, 0.18));
    }

    private static void vector(RenderNode svg, FabricIconDefinition def, boolean compact) {
        svg.child(FabricSvgPrimitives.vector(def.direction(), 0.92));
        svg.child(FabricSvgPrimitives.node(5.2, 12, 1.1));
        svg.child(FabricSvgPrimitives.core(1.05));
        if (!compact) svg.child(FabricSvgPrimitives.path("M6 16.8c3.2-2.4 8.8-2.4 12 0").attr("opacity", "0.32"));
    }

    private static void orbit(RenderNode svg, FabricIconDefinition def, boolean compact) {
        // Only the exact string "counterclockwise" reverses the direction; null or any other value
        // means clockwise.
        boolean clockwise = !"counterclockwise".equals(def.direction());
        svg.child(FabricSvgPrimitives.orbit(7.7, 1.2, clockwise, 0.82));
        // The inner arc uses the opposite sweep so the two orbits curve on opposite sides of the
        // centre line.
        svg.child(FabricSvgPrimitives.orbit(5.0, 0.8, !clockwise, 0.34));
        svg.child(FabricSvgPrimitives.core(1.25));
        // The solid node sits at the end of the outer arc: x 18.4 when clockwise, 5.6 otherwise,
        // with the faint expanded-only node on the other side.
        svg.child(FabricSvgPrimitives.node(clockwise ? 18.4 : 5.6, 12, 0.8));
        if (!compact) svg.child(FabricSvgPrimitives.node(clockwise ? 5.6 : 18.4, 12, 0.62).attr("opacity", "0.52"));
    }

    private static void layered(RenderNode svg, FabricIconDefinition def, boolean compact) {
        svg.child(FabricSvgPrimitives.ring(7.8, 0.72));
        svg.child(FabricSvgPrimitives.ring(5.1, 0.36));
        if (!compact) svg.child(FabricSvgPrimitives.ring(2.7, 0.24));
        svg.child(FabricSvgPrimitives.line(12, 7.7, 12, 12).attr("opacity", "0.76"));
        svg.child(FabricSvgPrimitives.line(12, 12, 14.8, 13.7).attr("opacity", "0.76"));
        // Only the "history" intent adds the small corner hook; other intents get just the rings
        // and two hands.
        if ("history".equals(def.intent())) svg.child(FabricSvgPrimitives.path("M7.4 8.4H4.8V5.8").attr("opacity", "0.62"));
    }

    private static void seal(RenderNode svg, boolean compact) {
        svg.child(FabricSvgPrimitives.ring(compact ? 7.0 : 7.8, 0.78));
        svg.child(FabricSvgPrimitives.seal(0.96));
        svg.child(FabricSvgPrimitives.core(0.75).attr("opacity", "0.64"));
        if (!compact) {
            svg.child(FabricSvgPrimitives.spike(-Math.PI / 2, 8.3, 10.0, 0.34));
            svg.child(FabricSvgPrimitives.spike(Math.PI / 2, 8.3, 10.0, 0.34));
            svg.child(FabricSvgPrimitives.spike(0, 8.3, 10.0, 0.34));
            svg.child(FabricSvgPrimitives.spike(Math.PI, 8.3, 10.0, 0.34));
        }
    }

    private static void frame(RenderNode svg, FabricIconDefinition def, boolean compact) {
        svg.child(FabricSvgPrimitives.frame(4.8, 1.6, 0.72));
        // Intent picks the inner content: four corner nodes for "dashboard", three text-like rules
        // for "records" or "metadata", and a core with a bar for anything else, including null.
        if ("dashboard".equals(def.intent())) {
            svg.child(FabricSvgPrimitives.node(8.2, 8.2, 0.9));
            svg.child(FabricSvgPrimitives.node(15.8, 8.2, 0.9));
            svg.child(FabricSvgPrimitives.node(8.2, 15.8, 0.9));
            svg.child(FabricSvgPrimitives.node(15.8, 15.8, 0.9));
        } else if ("records".equals(def.intent()) || "metadata".equals(def.intent())) {
            svg.child(FabricSvgPrimitives.line(8.0, 9.0, 16.0, 9.0).attr("opacity", "0.65"));
            svg.child(FabricSvgPrimitives.line(8.0, 12.0, 15.0, 12.0).attr("opacity", "0.65"));
            svg.child(FabricSvgPrimitives.line(8.0, 15.0, 16.0, 15.0).attr("opacity", "0.65"));
        } else {
            svg.child(FabricSvgPrimitives.core(1.2));
            svg.child(FabricSvgPrimitives.line(7.6, 12, 16.4, 12).attr("opacity", "0.48"));
        }
        if (!compact) svg.child(FabricSvgPrimitives.frame(7.1, 1.1, 0.22));
    }

    private static void radial(RenderNode svg, FabricIconDefinition def, boolean compact, CspColor.SemanticPalette palette) {
        // The ternary binds before the addition, so compact is always 6 spokes, while expanded
        // takes 8 plus seed bits 4–5, giving 8 to 11; a seed of 0x30 yields 8 + 3 = 11.
        int spokes = compact ? 6 : 8 + ((def.seed() >>> 4) & 3);
        // Rotates the spoke set by up to 0.35 rad from the low seed byte, a wider range than
        // expansion's 0.22.
        double offset = (def.seed() & 0xff) / 255.0 * 0.35;
        for (int i = 0; i < spokes; i++) {
            double angle = Math.PI * 2 * i / spokes + offset;
            svg.child(FabricSvgPrimitives.spike(angle, compact ? 3.4 : 2.8, compact ? 8.1 : 9.6, 0.48));
        }
        // The ring's stroke reads the CSS custom property --jv-fabric-accent and falls back to
        // currentColor when it is not set.
        svg.child(FabricSvgPrimitives.ring(compact ? 5.3 : 6.4, 0.28).attr("stroke", "var(--jv-fabric-accent, currentColor)"));
        svg.child(FabricSvgPrimitives.core(compact ? 1.35 : 1.55));
    }

    private static void appendContext(RenderNode svg, String context, boolean compact) {
        // A null or blank context adds nothing.
        if (context == null || context.isBlank()) return;
        // Checks are substring matches tried in order and only the first hit draws, so a context
        // containing both "project" and "file" gets only the project branch, and "workflow" counts
        // as "flow".
        if (context.contains("project")) {
            svg.child(FabricSvgPrimitives.branch(16.2, 7.8, 19.0, 5.0, 0.52));
            svg.child(FabricSvgPrimitives.node(19.0, 5.0, compact ? 0.65 : 0.80));
        } else if (context.contains("flow")) {
            svg.child(FabricSvgPrimitives.path("M5.5 17c3.2-2.2 9.8-2.2 13 0").attr("opacity", "0.38"));
        } else if (context.contains("http") || context.contains("api")) {
            svg.child(FabricSvgPrimitives.path("M16.5 5.5h3v3").attr("opacity", "0.48"));
        } else if (context.contains("file")) {
            svg.child(FabricSvgPrimitives.path("M15.5 5.2h2.6l1.8 1.8v3").attr("opacity", "0.42"));
        }
    }

    private static void appendPersonality(RenderNode svg, int seed, boolean compact) {
        // Compact draws 1 or 2 dots from seed bit 7; expanded draws 3 to 6 from bits 7–8. For seed
        // 0x80, compact gets 2 and expanded gets 3 + 1 = 4.
        int count = compact ? 1 + ((seed >>> 7) & 1) : 3 + ((seed >>> 7) & 3);
        double radius = compact ? 9.2 : 10.2;
        for (int i = 0; i < count; i++) {
            // Mixes a shifted copy of the seed with a multiple of it so each dot gets a different
            // byte. The int product may wrap on overflow, which is harmless since only the low 8
            // bits are kept; for seed 1 and i = 0, mixed = 1 ^ 3 = 2.
            int mixed = (seed >>> (i * 4)) ^ (seed * (i + 3));
            // Maps the low byte of mixed onto a full turn, so mixed = 2 gives about 0.049 rad.
            double angle = (mixed & 0xff) / 255.0 * Math.PI * 2.0;
            // Dots sit on a circle of radius 9.2 or 10.2 around the viewBox centre, near the edge;
            // seed 0 puts every expanded dot at (22.2, 12).
            double x = 12.0 + Math.cos(angle) * radius;
            double y = 12.0 + Math.sin(angle) * radius;
            svg.child(FabricSvgPrimitives.node(x, y, compact ? 0.45 : 0.58).attr("opacity", compact ? "0.34" : "0.48"));
        }
    }
}
