package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * A labelled checkbox. Emits
 * {@code .j-checkbox} with a native {@code input} plus label.
 *
 * <pre>{@code
 * JCheckbox.create("Agree to terms").checked(true);
 * }</pre>
 */
public final class JCheckbox implements JvComponent {

    private String label = "";
    private boolean checked = false;
    private boolean disabled = false;
    private String name = "";

    private JCheckbox() {
    }

    /** Build a checkbox with the given label. */
    public static JCheckbox create(String label) {
        JCheckbox c = new JCheckbox();
        c.label = label;
        return c;
    }

    /** Whether the checkbox is checked initially. */
    public JCheckbox checked(boolean value) {
        this.checked = value;
        return this;
    }

    /** Whether the checkbox is disabled. */
    public JCheckbox disabled(boolean value) {
        this.disabled = value;
        return this;
    }

    /** The form input name. */
    public JCheckbox name(String n) {
        this.name = n;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Wrapping the input in a label lets a click on the text toggle it without an id/for pair.
        RenderNode wrap = RenderNode.element("label").css("j-checkbox");
        RenderNode input = RenderNode.element("input")
                .attr("type", "checkbox")
                .css("j-checkbox__input")
                .attr("name", name);
        // These boolean attributes are present only when true; in HTML their presence alone means
        // on, so false must omit them.
        if (checked) {
            input.attr("checked", "checked");
        }
        if (disabled) {
            input.attr("disabled", "disabled");
        }
        wrap.child(input);
        wrap.child(RenderNode.element("span").css("j-checkbox__label").textChild(label));
        return wrap;
    }
}
