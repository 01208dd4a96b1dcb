/*
 * Builds the SVG icon tree for a fabric icon token or definition, choosing between hand-drawn
 * outline artwork and a generated sigil. Token entry points first resolve the token through
 * FabricIconRegistry. For curated definitions, renderSvg creates a 24-unit stroked svg root and
 * dispatches on family to a painter, which appends shapes chosen by intent. It then overlays a
 * small context badge. The painters share only the root node they append to, and they build every
 * leaf through the path, circle, rect and dot helpers.
 */
package io.melsaren.ui.icons.fabric;

import io.melsaren.ui.core.RenderNode;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class FabricLegacyIconRenderer {
    private FabricLegacyIconRenderer() { }

    /**
     * Delegates to the definition overload, so a token whose definition is not curated still comes
     * back as a sigil rather than an svg.
     */
    public static RenderNode renderSvg(final String token) {
        return renderSvg(FabricIconRegistry.resolve(token));
    }

    /**
     * Goes straight to the sigil generator without the curated check, so even a curated token
     * renders as a sigil here.
     */
    public static RenderNode renderSigil(final String token) {
        return FabricSigilGenerator.render(FabricIconRegistry.resolve(token));
    }

    public static RenderNode renderSvg(final FabricIconDefinition definition) {
        // Only curated definitions have hand-drawn artwork; everything else gets a generated sigil.
        if (!definition.curated()) {
            return FabricSigilGenerator.render(definition);
        }
        // The root sets fill none and stroke currentColor, so every child is an outline in the
        // surrounding text colour unless it overrides these, as dot does. aria-hidden and
        // focusable false hide the decorative icon from assistive technology. The data attributes
        // expose the token and version in the rendered markup.
        final var svg = RenderNode.element("svg")
                .css("j-fabric-icon__svg")
                .attr("viewBox", "0 0 24 24")
                .attr("xmlns", "http://www.w3.org/2000/svg")
                .attr("fill", "none")
                .attr("stroke", "currentColor")
                .attr("stroke-width", "1.75")
                .attr("stroke-linecap", "round")
                .attr("stroke-linejoin", "round")
                .attr("aria-hidden", "true")
                .attr("focusable", "false")
                .attr("data-fabric-token", definition.token())
                .attr("data-fabric-version", definition.version());

        // Family is matched exactly and case-sensitively, and a String switch on null throws in
        // Java, so family must be non-null. "openlogs" is drawn by observe. Any family not listed,
        // including "action", falls through to action.
        switch (definition.family()) {
            case "state" -> state(svg, definition);
            case "security" -> security(svg, definition);
            case "temporal" -> temporal(svg, definition);
            case "axis" -> axis(svg, definition);
            case "openlogs" -> observe(svg, definition);
            case "law" -> law(svg, definition);
            case "whisper" -> whisper(svg, definition);
            case "identity" -> identity(svg, definition);
            case "system" -> system(svg, definition);
            default -> action(svg, definition);
        }
        // The overlay runs after the family painter, so its badge follows the main shapes in
        // document order and is painted over them. An empty or whitespace-only context adds
        // nothing. An axis icon with context "flow" gets two arcs: its own at y 17 and this one at
        // y 18.
        if (!definition.context().isBlank()) {
            context(svg, definition.context());
        }
        return svg;
    }

    /**
     * Paired intents such as create/add share one drawing. An unknown intent gets genericAction,
     * the same diamond as create but with only the horizontal bar and without the corner ticks.
     */
    private static void action(final RenderNode svg, final FabricIconDefinition definition) {
        switch (definition.intent()) {
            case "create", "add" -> {
                svg.child(path("M12 4.5 19.5 12 12 19.5 4.5 12 12 4.5Z"));
                svg.child(path("M12 8v8M8 12h8"));
                // Reduced opacity marks secondary strokes; the other painters use the same
                // convention for accents.
                svg.child(path("M5 5l2.2 2.2M19 5l-2.2 2.2M5 19l2.2-2.2M19 19l-2.2-2.2").attr("opacity", "0.65"));
                svg.child(dot("12", "12", "1.2"));
            }
            case "edit", "update" -> {
                svg.child(path("M5 6.5h8.5M5 12h6.5M5 17.5h5"));
                svg.child(path("M13 17.5 19 11.5 21 13.5 15 19.5 12 20.2 13 17.5Z"));
                svg.child(path("M14 8l4 4").attr("opacity", "0.55"));
            }
            case "delete", "remove" -> {
                svg.child(path("M7 6.5h10M9 6.5l1-2h4l1 2M8.5 9l.7 9h5.6l.7-9"));
                svg.child(path("M10 11.5l4 4M14 11.5l-4 4"));
                svg.child(path("M5 12h3M16 12h3").attr("opacity", "0.55"));
            }
            case "save" -> {
                svg.child(path("M5 5h10.5L19 8.5V19H5V5Z"));
                svg.child(path("M8 5v5h7V5M8 19v-5h8v5"));
                svg.child(dot("16.8", "8.2", "1"));
            }
            case "search" -> {
                svg.child(circle("10.5", "10.5", "5.5"));
                svg.child(path("M15 15l4.5 4.5"));
                svg.child(path("M10.5 7.8a2.7 2.7 0 0 1 2.7 2.7").attr("opacity", "0.55"));
            }
            case "share" -> {
                svg.child(path("M8 12h5M14 7l3-2M14 17l3 2"));
                svg.child(dot("6", "12", "2"));
                svg.child(dot("18", "5", "2"));
                svg.child(dot("18", "19", "2"));
            }
            case "send" -> {
                svg.child(path("M4 12h13M13 7l5 5-5 5"));
                svg.child(path("M5 6l14 6-14 6 3-6-3-6Z").attr("opacity", "0.45"));
            }
            case "receive" -> {
                svg.child(path("M20 12H7M11 7l-5 5 5 5"));
                svg.child(path("M19 6 5 12l14 6-3-6 3-6Z").attr("opacity", "0.45"));
            }
            case "copy" -> {
                svg.child(rect("8", "8", "10", "10", "2"));
                svg.child(path("M6 15H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h8a2 2 0 0 1 2 2v1"));
            }
            case "archive" -> {
                svg.child(path("M4.5 8h15v11h-15V8ZM3.5 5h17v3h-17V5Z"));
                svg.child(path("M12 10.5v5M9.5 13l2.5 2.5 2.5-2.5"));
            }
            case "restore" -> {
                svg.child(path("M7 8H4V5"));
                svg.child(path("M5.2 8a7 7 0 1 1 .8 8.8"));
                svg.child(path("M12 8v4l3 2"));
            }
            case "upload" -> {
                svg.child(path("M12 18V6M7.5 10.5 12 6l4.5 4.5"));
                svg.child(path("M5 18.5h14"));
            }
            case "download" -> {
                svg.child(path("M12 6v12M7.5 13.5 12 18l4.5-4.5"));
                svg.child(path("M5 19h14"));
            }
            case "logout" -> {
                svg.child(path("M5 5h7v14H5V5Z"));
                svg.child(path("M11 12h8M15.5 8.5 19 12l-3.5 3.5"));
            }
            // The menu glyph is shared with the system family, so the hamburger looks the same
            // under both families.
            case "menu" -> menu(svg);
            default -> genericAction(svg);
        }
    }

    /**
     * Unmatched intents, for example "info", get the default: a circle with a short vertical line
     * and a dot above it.
     */
    private static void state(final RenderNode svg, final FabricIconDefinition definition) {
        switch (definition.intent()) {
            case "success" -> {
                svg.child(circle("12", "12", "8"));
                svg.child(path("M8.3 12.2 11 15l5-6"));
            }
            case "warning" -> {
                svg.child(path("M12 4 21 20H3L12 4Z"));
                svg.child(path("M12 9v4.6"));
                svg.child(dot("12", "17", "1"));
            }
            case "error" -> {
                svg.child(circle("12", "12", "8"));
                svg.child(path("M9 9l6 6M15 9l-6 6"));
                svg.child(path("M4.8 8.5 3.8 7M20.2 17l-1 1.5").attr("opacity", "0.55"));
            }
            // Two opposite quarter arcs plus clock hands, shared by pending and loading.
            case "pending", "loading" -> {
                svg.child(path("M12 4a8 8 0 0 1 8 8"));
                svg.child(path("M12 20a8 8 0 0 1-8-8"));
                svg.child(path("M12 8v4l2.5 2.5"));
            }
            default -> {
                svg.child(circle("12", "12", "8"));
                svg.child(path("M12 11.5v5"));
                svg.child(dot("12", "7.6", "1"));
            }
        }
    }

    /**
     * The shield outline is always drawn first; the switch only adds the mark placed inside it.
     * Unknown intents get a padlock shackle over a bar.
     */
    private static void security(final RenderNode svg, final FabricIconDefinition definition) {
        svg.child(path("M12 3.5 19 6v5.5c0 4.4-2.9 7.4-7 9-4.1-1.6-7-4.6-7-9V6l7-2.5Z"));
        switch (definition.intent()) {
            case "verify" -> svg.child(path("M8.5 12.2 11.2 15l4.8-5.8"));
            case "private" -> {
                svg.child(path("M8.5 12v5h7v-5h-7ZM10 12V9.8a2 2 0 0 1 4 0V12"));
                // The diagonal at 0.45 opacity crosses out the lock for the private intent.
                svg.child(path("M6 18 18 6").attr("opacity", "0.45"));
            }
            case "public" -> {
                svg.child(circle("12", "12", "3.2"));
                svg.child(path("M12 6.8v-2M12 19.2v-2M17.2 12h2M4.8 12h2M15.7 8.3l1.5-1.5M6.8 17.2l1.5-1.5M15.7 15.7l1.5 1.5M6.8 6.8l1.5 1.5"));
            }
            case "identity" -> {
                svg.child(circle("12", "10", "2.5"));
                svg.child(path("M8 16.8c.8-2 2.2-3 4-3s3.2 1 4 3"));
            }
            default -> {
                svg.child(path("M8.5 12h7"));
                svg.child(path("M10 12V9.8a2 2 0 0 1 4 0V12"));
            }
        }
    }

    /**
     * The clock face and hands are always drawn. schedule adds calendar-style tabs, history adds a
     * return arrow, and any other intent gets side ticks at 0.55 opacity.
     */
    private static void temporal(final RenderNode svg, final FabricIconDefinition definition) {
        svg.child(circle("12", "12", "8"));
        svg.child(path("M12 7.5V12l3 2"));
        if ("schedule".equals(definition.intent())) {
            svg.child(path("M7 4V2.8M17 4V2.8M6 7h12").attr("opacity", "0.6"));
        } else if ("history".equals(definition.intent())) {
            svg.child(path("M7 8H4.5V5.5M5 8a8 8 0 0 1 13.5 1").attr("opacity", "0.75"));
        } else {
            svg.child(path("M4 12h3M17 12h3").attr("opacity", "0.55"));
        }
    }

    /**
     * The intent check and the context check are independent, so an icon with intent "intent" and
     * context "flow" gets both the diamond and the arc.
     */
    private static void axis(final RenderNode svg, final FabricIconDefinition definition) {
        svg.child(path("M4 12h13"));
        svg.child(path("M13 7l5 5-5 5"));
        svg.child(dot("5", "12", "1.5"));
        svg.child(dot("12", "12", "1.2"));
        if ("intent".equals(definition.intent())) {
            svg.child(path("M12 4.5 15.5 8 12 11.5 8.5 8 12 4.5Z").attr("opacity", "0.7"));
        }
        if ("flow".equals(definition.context())) {
            svg.child(path("M6 17c3-3 9-3 12 0").attr("opacity", "0.6"));
        }
    }

    /**
     * The eye, pupil and scan arc are fixed; only a context of exactly "request" adds the corner
     * bracket. "request" contains none of the words checked by context, so that overlay adds
     * nothing for it.
     */
    private static void observe(final RenderNode svg, final FabricIconDefinition definition) {
        svg.child(path("M3.5 12s3-5.5 8.5-5.5S20.5 12 20.5 12s-3 5.5-8.5 5.5S3.5 12 3.5 12Z"));
        svg.child(circle("12", "12", "2.6"));
        svg.child(path("M12 4a8 8 0 0 1 8 8").attr("opacity", "0.55"));
    if ("request".equals(definition.context())) {
        svg.child(path("M16.5 6.5h3v3").attr("opacity", "0.65"));
    }
    }

    /**
     * seal and evidence share the check badge with compass ticks. Every other intent, including an
     * empty one, draws the balance scales.
     */
    private static void law(final RenderNode svg, final FabricIconDefinition definition) {
        if ("seal".equals(definition.intent()) || "evidence".equals(definition.intent())) {
            svg.child(circle("12", "12", "7"));
            svg.child(path("M8.5 12.5 11 15l4.5-6"));
            svg.child(path("M12 3v2M12 19v2M3 12h2M19 12h2").attr("opacity", "0.6"));
        } else {
            svg.child(path("M12 4v16M6 7h12M8 7l-4 7h8L8 7ZM16 7l-4 7h8l-4-7Z"));
            svg.child(path("M8 20h8"));
        }
    }

    /**
     * The definition is not read, so every whisper icon has the same speech-bubble artwork
     * whatever its intent; only the context overlay can vary it.
     */
    private static void whisper(final RenderNode svg, final FabricIconDefinition definition) {
        svg.child(path("M5 6.5h14v9H10l-4.5 3.5v-3.5H5v-9Z"));
        svg.child(path("M8.5 10.5h7M8.5 13h4.5"));
        svg.child(path("M17 8.5c1 .7 1.6 1.7 1.8 3").attr("opacity", "0.55"));
    }

    /**
     * Only "group" gets the two-person drawing; any other intent draws one figure with small guide
     * strokes.
     */
    private static void identity(final RenderNode svg, final FabricIconDefinition definition) {
        if ("group".equals(definition.intent())) {
            svg.child(circle("9", "9.5", "2.5"));
            svg.child(circle("16", "10.5", "2"));
            svg.child(path("M4.8 18c.8-3 2.2-4.5 4.2-4.5s3.4 1.5 4.2 4.5"));
            svg.child(path("M13.8 17.5c.6-1.8 1.6-2.7 3-2.7s2.5.9 3.2 2.7").attr("opacity", "0.6"));
        } else {
            svg.child(circle("12", "8", "3"));
            svg.child(path("M7 19c1-3.2 2.7-4.8 5-4.8s4 1.6 5 4.8"));
            svg.child(path("M12 2.8v2M12 11v2M5.5 19h13").attr("opacity", "0.55"));
        }
    }

    /**
     * Unknown intents get the gear-like default: a hub with eight short spokes. runtime uses the
     * same hub with longer spokes.
     */
    private static void system(final RenderNode svg, final FabricIconDefinition definition) {
        switch (definition.intent()) {
            case "dashboard" -> {
                svg.child(rect("4", "4", "6", "6", "1.2"));
                svg.child(rect("14", "4", "6", "4", "1.2"));
                svg.child(rect("4", "14", "6", "6", "1.2"));
                svg.child(rect("14", "12", "6", "8", "1.2"));
            }
            case "records" -> {
                svg.child(path("M5 6.5h14M5 12h14M5 17.5h14"));
                svg.child(dot("5", "6.5", "1"));
                svg.child(dot("5", "12", "1"));
                svg.child(dot("5", "17.5", "1"));
            }
            case "database" -> {
                svg.child(path("M5 6c0-1.7 14-1.7 14 0v12c0 1.7-14 1.7-14 0V6Z"));
                svg.child(path("M5 6c0 1.7 14 1.7 14 0M5 12c0 1.7 14 1.7 14 0"));
            }
            case "storage" -> {
                svg.child(path("M4.5 8 12 4l7.5 4v9L12 20.5 4.5 17V8Z"));
                svg.child(path("M4.5 8 12 12l7.5-4M12 12v8.5"));
            }
            case "hosting" -> {
                svg.child(circle("12", "12", "8"));
                svg.child(path("M4 12h16M12 4c2 2.3 3 5 3 8s-1 5.7-3 8M12 4c-2 2.3-3 5-3 8s1 5.7 3 8"));
            }
            case "metadata" -> {
                svg.child(rect("5", "5", "14", "14", "2"));
                svg.child(path("M8 9h8M8 12h5M8 15h7"));
                svg.child(dot("17", "17", "1.2"));
            }
            case "runtime" -> {
                svg.child(circle("12", "12", "3"));
                svg.child(path("M12 4v5M12 15v5M4 12h5M15 12h5M6.5 6.5l3.5 3.5M14 14l3.5 3.5M17.5 6.5 14 10M10 14l-3.5 3.5"));
            }
            case "menu" -> menu(svg);
            default -> {
                svg.child(circle("12", "12", "3"));
                svg.child(path("M12 4v2M12 18v2M4 12h2M18 12h2M6.4 6.4l1.4 1.4M16.2 16.2l1.4 1.4M17.6 6.4l-1.4 1.4M7.8 16.2l-1.4 1.4"));
            }
        }
    }

    /**
     * Substring tests in a fixed order, so the first match wins. For example, "profile" contains
     * "file" and gets the file badge, and "project-flow" gets only the project badge. A context
     * matching none of the three words adds nothing.
     */
    private static void context(final RenderNode svg, final String context) {
        if (context.contains("file")) {
            svg.child(path("M15.5 5.5h2.5l2 2V12").attr("opacity", "0.55"));
        } else if (context.contains("project")) {
            svg.child(path("M15.5 5.5h3.5v3.5").attr("opacity", "0.55"));
            svg.child(dot("18.8", "5.8", "1"));
        } else if (context.contains("flow")) {
            svg.child(path("M5 18c3-3 8-3 11 0").attr("opacity", "0.55"));
        }
    }

    private static void menu(final RenderNode svg) {
        svg.child(path("M5 7h14M5 12h14M5 17h14"));
        svg.child(dot("12", "12", "1"));
    }

    private static void genericAction(final RenderNode svg) {
        svg.child(path("M12 4.5 19.5 12 12 19.5 4.5 12 12 4.5Z"));
        svg.child(path("M8 12h8"));
        svg.child(dot("12", "12", "1.2"));
    }

    /**
     * non-scaling-stroke keeps the 1.75 stroke width constant on screen however the 24-unit
     * viewBox is scaled.
     */
    private static RenderNode path(final String d) {
        return RenderNode.element("path").attr("d", d).attr("vector-effect", "non-scaling-stroke");
    }

    private static RenderNode circle(final String cx, final String cy, final String r) {
        return RenderNode.element("circle").attr("cx", cx).attr("cy", cy).attr("r", r).attr("vector-effect", "non-scaling-stroke");
    }

    /**
     * rx is the corner radius; the numbers are passed through as strings in viewBox units.
     */
    private static RenderNode rect(final String x, final String y, final String width, final String height, final String rx) {
        return RenderNode.element("rect").attr("x", x).attr("y", y).attr("width", width).attr("height", height).attr("rx", rx).attr("vector-effect", "non-scaling-stroke");
    }

    /**
     * Filled with currentColor and stroke none, which overrides the root's fill none and stroke.
     * Without a stroke, non-scaling-stroke would have no effect, so it is not set.
     */
    private static RenderNode dot(final String cx, final String cy, final String r) {
        return RenderNode.element("circle").attr("cx", cx).attr("cy", cy).attr("r", r).attr("fill", "currentColor").attr("stroke", "none");
    }
}
