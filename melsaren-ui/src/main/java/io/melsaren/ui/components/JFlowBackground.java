/*
 * Renders the decorative grid layer behind a flow viewport. It is a div hidden from assistive
 * tech; the variant becomes a class and a data attribute, and the gap, size and optional color go
 * into CSS custom properties.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JFlowBackground implements JvComponent {

    public enum Variant {
        LINES("lines"),
        DOTS("dots"),
        CROSS("cross");

        private final String token;

        Variant(String token) {
            this.token = token;
        }

        String token() {
            return token;
        }
    }

    private Variant variant = Variant.LINES;
    private int gap = 24;
    private int size = 1;
    private String color = "";

    private JFlowBackground() {}

    public static JFlowBackground create() {
        return new JFlowBackground();
    }

    public static JFlowBackground dots() {
        return create().variant(Variant.DOTS);
    }

    public JFlowBackground variant(Variant variant) {
        // null resets to LINES, so variant is never null when renderNode reads its token.
        this.variant = variant == null ? Variant.LINES : variant;
        return this;
    }

    public JFlowBackground gap(int gap) {
        // Gap is clamped to at least 4 px and size to at least 1 px: gap(2) stores 4 and size(0)
        // stores 1.
        this.gap = Math.max(4, gap);
        return this;
    }

    public JFlowBackground size(int size) {
        this.size = Math.max(1, size);
        return this;
    }

    public JFlowBackground color(String color) {
        this.color = color;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode node = RenderNode.element("div")
            .css("j-flow-background")
            .css("j-flow-background--" + variant.token())
            .attr("data-variant", variant.token())
            .attr("aria-hidden", "true")
            .style("--j-flow-background-gap", gap + "px")
            .style("--j-flow-background-size", size + "px");
        // The color property is emitted only when JComponentSupport.hasText accepts the value;
        // otherwise no color property is set.
        if (JComponentSupport.hasText(color)) node.style("--j-flow-background-color", color);
        return node;
    }
}
