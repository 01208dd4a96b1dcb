/*
 * Builds the render tree for one fabric icon: a span carrying the resolved icon definition as data
 * attributes and CSS custom properties, wrapping an SVG child. Setters only record state on the
 * mutable builder. All resolution happens in renderNode. It looks the name, plus an optional
 * version, up in FabricIconRegistry and derives a semantic palette from the definition. It then
 * picks the compact SVG renderer or the expanded sigil renderer from the normalised mode.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;
import io.melsaren.ui.icons.fabric.CspColor;
import io.melsaren.ui.icons.fabric.FabricIconDefinition;
import io.melsaren.ui.icons.fabric.FabricIconRegistry;
import io.melsaren.ui.icons.fabric.FabricIconRenderer;

public final class JFabricIcon implements JvComponent {

    public static final String MODE_COMPACT  = "compact";
    public static final String MODE_EXPANDED = "expanded";

    private final String name;
    /**
     * Written as-is into the --jv-fabric-icon-size property with no clamping, so size(0) yields
     * 0px.
     */
    private int     size     = 24;
    private String  color    = "";
    private String  label    = "";
    private boolean animated = false;
    private String  mode     = MODE_COMPACT;
    private String  version  = "";

    private JFabricIcon(String name) {
        this.name = name;
    }

    public static JFabricIcon of(String name) {
        return new JFabricIcon(name);
    }

    /** Icon rendered in expanded (sigil) mode. */
    public static JFabricIcon sigil(String name) {
        return new JFabricIcon(name).mode(MODE_EXPANDED);
    }

    public JFabricIcon size(int px) {
        this.size = px;
        return this;
    }

    public JFabricIcon color(String css) {
        this.color = css == null ? "" : css;
        return this;
    }

    public JFabricIcon label(String text) {
        this.label = text == null ? "" : text;
        return this;
    }

    public JFabricIcon animated(boolean on) {
        this.animated = on;
        return this;
    }

    /**
     * Any value other than a case-insensitive match for expanded, null included, falls back to
     * compact, so mode only ever holds one of the two constants.
     */
    public JFabricIcon mode(String mode) {
        if (MODE_EXPANDED.equalsIgnoreCase(mode)) {
            this.mode = MODE_EXPANDED;
        } else {
            this.mode = MODE_COMPACT;
        }
        return this;
    }

    public JFabricIcon version(String version) {
        this.version = version == null ? "" : version;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        FabricIconDefinition def = FabricIconRegistry.resolve(tokenWithVersion());
        CspColor.SemanticPalette palette = CspColor.semanticPalette(def);

        RenderNode span = RenderNode.element("span")
            .css("j-fabric-icon")
            .attr("data-fabric-token", def.token())
            .attr("data-fabric-version", def.version())
            .attr("data-fabric-family", def.family())
            .attr("data-fabric-intent", def.intent())
            .attr("data-fabric-geometry", def.geometry())
            .attr("data-fabric-role", def.colorRole())
            .attr("data-fabric-mode", mode)
            .attr("data-fabric-accent", palette.accent())
            .attr("style", styleAttr(palette, def));

        if (MODE_EXPANDED.equals(mode)) span.css("j-fabric-icon--expanded");
        if (animated) span.css("j-fabric-icon--animated").attr("data-fabric-animated", "true");

        // An icon with no label is treated as decorative and hidden from assistive tech; a
        // non-blank label makes it an image with that accessible name.
        if (label.isBlank()) {
            span.attr("aria-hidden", "true");
        } else {
            span.attr("role", "img").attr("aria-label", label);
        }

        // The sigil renderer is keyed by the resolved definition's token and version, not by the
        // raw name, so an unversioned name renders whatever version the registry resolved.
        RenderNode svg = MODE_EXPANDED.equals(mode)
            ? FabricIconRenderer.renderSigil(def.token() + "@" + def.version())
            : FabricIconRenderer.renderSvg(def);
        span.child(svg);
        return span;
    }

    /**
     * Appends the version only when one is set and the name carries none: name check with version
     * 2 gives check@2, while check@1 keeps version 1 and the setter's value is ignored.
     */
    private String tokenWithVersion() {
        if (!version.isBlank() && !name.contains("@")) return name + "@" + version;
        return name;
    }

    private String styleAttr(CspColor.SemanticPalette palette, FabricIconDefinition def) {
        StringBuilder sb = new StringBuilder("--jv-fabric-icon-size: ").append(size).append("px;");
        sb.append(" --jv-fabric-primary: ").append(palette.primary()).append(";");
        sb.append(" --jv-fabric-secondary: ").append(palette.secondary()).append(";");
        sb.append(" --jv-fabric-accent: ").append(palette.accent()).append(";");
        sb.append(" --jv-fabric-muted: ").append(palette.muted()).append(";");
        // An explicit color always wins. Otherwise only expanded icons of an identity class get
        // the palette's primary color, and all others emit no color property.
        if (!color.isBlank()) {
            sb.append(" color: ").append(color).append(";");
        } else if (MODE_EXPANDED.equals(mode) && isIdentityClass(def)) {
            sb.append(" color: ").append(palette.primary()).append(";");
        }
        return sb.toString();
    }

    /**
     * Curated definitions are never identity class, whatever their color role.
     */
    private static boolean isIdentityClass(FabricIconDefinition def) {
        if (def.curated()) return false;
        return "neutral".equals(def.colorRole()) || "informational".equals(def.colorRole());
    }
}
