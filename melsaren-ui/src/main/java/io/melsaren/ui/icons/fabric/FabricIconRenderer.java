/*
 * Chooses how to draw a Fabric icon. Tokens are resolved through FabricIconRegistry, then the
 * definition's version decides between a legacy renderer and FabricSigilRenderer, with compact SVG
 * and full sigil output each having their own legacy path.
 */
package io.melsaren.ui.icons.fabric;

import io.melsaren.ui.core.RenderNode;

public final class FabricIconRenderer {
    private FabricIconRenderer() {
    }

    public static RenderNode renderSvg(String token) {
        return renderSvg(FabricIconRegistry.resolve(token));
    }

    public static RenderNode renderSvg(FabricIconDefinition definition) {
        if (FabricSemanticResolver.isLegacyVersion(definition.version())) {
            return FabricLegacyIconRenderer.renderSvg(definition);
        }
        return FabricSigilRenderer.renderCompact(definition);
    }

    /**
     * Resolves the token itself, so the version written in the token controls which branch runs.
     */
    public static RenderNode renderSigil(String token) {
        FabricIconDefinition definition = FabricIconRegistry.resolve(token);
        if (FabricSemanticResolver.isLegacyVersion(definition.version())) {
            return FabricSigilGenerator.render(definition);
        }
        return FabricSigilRenderer.render(definition);
    }
}
