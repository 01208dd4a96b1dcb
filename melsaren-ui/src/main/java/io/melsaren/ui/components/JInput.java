/*
 * Builds a form field as a label element that wraps an optional caption, the input, and either an
 * error line or a hint line. State is exposed as CSS modifier classes. The fluent setters only
 * record values. Nothing is rendered until renderNode, which reads every field at that moment, so
 * setter order does not matter and a later call overrides an earlier one. decorateField adds the
 * wrapper's styling classes through JComponentSupport. addVariantAlias then adds the class for the
 * other spelling of the outline variant.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JInput implements JvComponent {
    private final String name;
    private String label;
    /**
     * Defaults to a plain text input; any string is passed through unchecked as the input's type
     * attribute.
     */
    private String type = "text";
    private String value = "";
    private String placeholder = "";
    private String hint = "";
    private String error = "";
    /**
     * Empty means no variant. The shorthand methods below store one of five fixed strings here,
     * and a later call replaces an earlier one.
     */
    private String variant = "";
    private boolean required;
    private boolean disabled;
    private boolean readonly;
    private boolean dense;
    private boolean rounded;
    private boolean square;

    private JInput(String name) {
        this.name = name;
    }

    public static JInput named(String name) {
        return new JInput(name);
    }

    public JInput label(String label) {
        this.label = label;
        return this;
    }

    public JInput type(String type) {
        this.type = type;
        return this;
    }

    public JInput value(String value) {
        this.value = value;
        return this;
    }

    public JInput placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public JInput hint(String hint) {
        this.hint = hint;
        return this;
    }

    public JInput error(String error) {
        this.error = error;
        return this;
    }

    public JInput variant(String variant) {
        this.variant = variant;
        return this;
    }

    public JInput outlined() {
        return variant("outlined");
    }

    public JInput outline() {
        return variant("outline");
    }

    public JInput filled() {
        return variant("filled");
    }

    public JInput standout() {
        return variant("standout");
    }

    public JInput borderless() {
        return variant("borderless");
    }

    public JInput required() {
        return required(true);
    }

    public JInput required(boolean required) {
        this.required = required;
        return this;
    }

    public JInput disabled() {
        return disabled(true);
    }

    public JInput disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public JInput readonly() {
        return readonly(true);
    }

    public JInput readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public JInput dense() {
        return dense(true);
    }

    public JInput dense(boolean dense) {
        this.dense = dense;
        return this;
    }

    public JInput rounded() {
        return rounded(true);
    }

    public JInput rounded(boolean rounded) {
        this.rounded = rounded;
        return this;
    }

    public JInput square() {
        return square(true);
    }

    public JInput square(boolean square) {
        this.square = square;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Using a label element as the root ties the caption text to the nested input by HTML
        // containment, so no for/id pairing is needed.
        var field = RenderNode.element("label").css("j-field");
        decorateField(field);
        // The caption span is skipped when no label was set (the field starts as null) or when the
        // label is only whitespace.
        if (label != null && !label.isBlank()) {
            var labelNode = RenderNode.element("span").css("j-field__label").textChild(label);
            // The asterisk is hidden from assistive technology because the input itself carries
            // the required attribute.
            if (required) {
                labelNode.child(RenderNode.element("span")
                        .css("j-field__required")
                        .attr("aria-hidden", "true")
                        .textChild(" *"));
            }
            field.child(labelNode);
        }
        field.child(RenderNode.element("input")
                .css("j-input")
                .attr("name", name)
                .attr("type", type)
                .attr("value", value)
                .attr("placeholder", placeholder)
                .attr("required", required)
                .attr("disabled", disabled)
                .attr("readonly", readonly)
                .attr("aria-invalid", !error.isBlank() ? "true" : null));
        // An error takes precedence over a hint. When both are set, only the error span is
        // rendered, with role alert so screen readers announce it.
        if (!error.isBlank()) {
            field.child(RenderNode.element("span")
                    .css("j-field__error")
                    .attr("role", "alert")
                    .textChild(error));
        } else if (!hint.isBlank()) {
            field.child(RenderNode.element("span").css("j-field__hint").textChild(hint));
        }
        return field;
    }

    private void decorateField(RenderNode field) {
        // Error state comes from the message text rather than from a separate flag, which matches
        // the aria-invalid check in renderNode.
        if (!error.isBlank()) {
            field.css("j-field--error");
        }
        JComponentSupport.modifier(field, "j-field", variant);
        addVariantAlias(field);
        JComponentSupport.flag(field, "j-field", "required", required);
        JComponentSupport.flag(field, "j-field", "disabled", disabled);
        JComponentSupport.flag(field, "j-field", "readonly", readonly);
        JComponentSupport.flag(field, "j-field", "dense", dense);
        JComponentSupport.flag(field, "j-field", "rounded", rounded);
        JComponentSupport.flag(field, "j-field", "square", square);
    }

    /**
     * Makes the two spellings interchangeable for styling: a variant of "outline" also gets
     * j-field--outlined, and "outlined" also gets j-field--outline. Any other token adds nothing
     * here.
     */
    private void addVariantAlias(RenderNode field) {
        var token = JComponentSupport.token(variant);
        if ("outline".equals(token)) {
            field.css("j-field--outlined");
        } else if ("outlined".equals(token)) {
            field.css("j-field--outline");
        }
    }
}
