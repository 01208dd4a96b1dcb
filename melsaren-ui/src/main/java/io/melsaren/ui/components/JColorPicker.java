package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * A color picker. Emits a labelled native
 * {@code input[type=color]} swatch.
 *
 * <pre>{@code
 * JColorPicker.create("Accent").value("#3366ff");
 * }</pre>
 */
public final class JColorPicker implements JvComponent {

    private String label = "";
    /**
     * Black is the default, so the input always has a colour to show.
     */
    private String value = "#000000";
    private String name = "";
    private boolean noHeader = false;
    private boolean defaultView = false;

    private JColorPicker() { }

    /** Build a color picker with the given label. */
    public static JColorPicker create(String label) {
        JColorPicker c = new JColorPicker();
        c.label = label;
        return c;
    }

    /** The selected color as a hex string. */
    public JColorPicker value(String hex) {
        this.value = hex;
        return this;
    }

    /** The form input name. */
    public JColorPicker name(String n) {
        this.name = n;
        return this;
    }

    /** Whether to hide the picker header label. */
    public JColorPicker noHeader(boolean flag) {
        this.noHeader = flag;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div")
                .css("j-color-picker")
                .attr("data-jv-component", "color-picker");
        // The label appears only when the header is not hidden and the label is non-empty.
        if (!noHeader && !label.isEmpty()) {
            wrap.child(RenderNode.element("label").css("j-color-picker__label").textChild(label));
        }
        RenderNode input = RenderNode.element("input")
                .css("j-color-picker__input")
                .attr("type", "color")
                .attr("value", value)
                .attr("name", name);
        wrap.child(input);
        // The swatch is hidden from assistive technology because it only repeats the input's
        // colour visually.
        wrap.child(RenderNode.element("span")
                .css("j-color-picker__swatch")
                .attr("style", "background:" + value)
                .attr("aria-hidden", "true"));
        return wrap;
    }
}
