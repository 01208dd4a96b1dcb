package io.melsaren.ui.icons;

import io.melsaren.ui.core.RenderNode;

/**
 * Symbol icon component rendered as an HTML span.
 */
public final class JIcon {
    private final String name;
    /**
     * Defaults are rounded style, unfilled, weight 400 and size 24.
     */
    private SymbolStyle style = SymbolStyle.ROUNDED;
    private boolean fill;
    private int weight = 400;
    private int size = 24;

    private JIcon(String name) {
        // A null name is not rejected here. It fails with a NullPointerException only when
        // renderNode() reaches textChild.
        this.name = name;
    }

    /**
     * Creates an icon by symbol name.
     *
     * @param name symbol name
     * @return icon
     */
    public static JIcon of(String name) {
        return new JIcon(name);
    }

    /**
     * Sets the symbol style.
     *
     * @param style style
     * @return current icon
     */
    public JIcon style(SymbolStyle style) {
        // A null style is accepted here but throws at render time on style.cssClass().
        this.style = style;
        return this;
    }

    /**
     * Sets the fill variation.
     *
     * @param fill true when filled
     * @return current icon
     */
    public JIcon fill(boolean fill) {
        this.fill = fill;
        return this;
    }

    /**
     * Sets the weight variation.
     *
     * @param weight weight value
     * @return current icon
     */
    public JIcon weight(int weight) {
        // The weight is not range-checked. It goes into the CSS variable as given.
        this.weight = weight;
        return this;
    }

    /**
     * Sets the icon size.
     *
     * @param size size value
     * @return current icon
     */
    public JIcon size(int size) {
        // The size is not range-checked either. It is written as a bare number.
        this.size = size;
        return this;
    }

    /**
     * Renders the icon with CSS variation properties.
     *
     * @return render node
     */
    public RenderNode renderNode() {
        // The defaults render style="--jv-icon-fill: 0; --jv-icon-weight: 400; --jv-icon-size:
        // 24;". The name becomes the span's escaped text content.
        return RenderNode.element("span")
            .css(style.cssClass())
            .attr("aria-hidden", "true")
            .attr("style", "--jv-icon-fill: " + (fill ? 1 : 0) + "; --jv-icon-weight: " + weight + "; --jv-icon-size: " + size + ";")
            .textChild(name);
    }
}
