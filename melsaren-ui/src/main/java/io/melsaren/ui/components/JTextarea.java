/*
 * Renders a labelled multi-line text field: a label element wrapping an optional caption, the
 * textarea, and then either an error or a hint message. Settings live in mutable fields set
 * through chained setters. renderNode reads them together, and decorateField turns that state into
 * j-field modifier classes on the wrapper. The variant shortcuts only set the variant string, so
 * the last one called wins.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import static io.melsaren.ui.components.JComponentSupport.flag;
import static io.melsaren.ui.components.JComponentSupport.modifier;
import static io.melsaren.ui.components.JComponentSupport.token;

public final class JTextarea implements JvComponent {

    /**
     * The name is fixed at construction through named() and becomes the textarea's name attribute;
     * the other fields start from defaults.
     */
    private final String name;
    private String label = "", value = "", placeholder = "";
    private String hint = "", error = "";
    private String variant = "";
    private int rows = 4;
    private boolean required, disabled, readonly, dense;
    private boolean rounded, square;

    private JTextarea(String name) {
        this.name = name;
    }

    public static JTextarea named(String name) {
        return new JTextarea(name);
    }

    public JTextarea label(String v) {
        label = v;
        return this;
    }

    public JTextarea value(String v) {
        value = v;
        return this;
    }

    /**
     * Written as the rows attribute as given. No lower bound is enforced, so 0 or negative values
     * pass through.
     */
    public JTextarea rows(int r) {
        rows = r;
        return this;
    }

    public JTextarea placeholder(String p) {
        placeholder = p;
        return this;
    }

    public JTextarea hint(String h) {
        hint = h;
        return this;
    }

    public JTextarea error(String msg) {
        error = msg;
        return this;
    }

    public JTextarea variant(String variant) {
        this.variant = variant;
        return this;
    }

    public JTextarea outlined() {
        return variant("outlined");
    }

    public JTextarea outline() {
        return variant("outline");
    }

    public JTextarea filled() {
        return variant("filled");
    }

    public JTextarea standout() {
        return variant("standout");
    }

    public JTextarea borderless() {
        return variant("borderless");
    }

    public JTextarea required() {
        return required(true);
    }

    public JTextarea required(boolean required) {
        this.required = required;
        return this;
    }

    public JTextarea disabled() {
        return disabled(true);
    }

    public JTextarea disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public JTextarea readonly() {
        return readonly(true);
    }

    public JTextarea readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public JTextarea dense() {
        return dense(true);
    }

    public JTextarea dense(boolean dense) {
        this.dense = dense;
        return this;
    }

    public JTextarea rounded() {
        return rounded(true);
    }

    public JTextarea rounded(boolean rounded) {
        this.rounded = rounded;
        return this;
    }

    public JTextarea square() {
        return square(true);
    }

    public JTextarea square(boolean square) {
        this.square = square;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var field = RenderNode.element("label").css("j-field");
        decorateField(field);
        // A blank label skips the caption and with it the required asterisk, even when required is
        // set; the textarea's required attribute is still written.
        if (!label.isBlank()) {
            var labelNode = RenderNode.element("span")
                    .css("j-field__label")
                    .textChild(label);
            if (required) {
                // The asterisk is aria-hidden because the textarea itself carries required for
                // assistive technology.
                labelNode.child(RenderNode.element("span")
                        .css("j-field__required")
                        .attr("aria-hidden", "true")
                        .textChild(" *"));
            }
            field.child(labelNode);
        }
        field.child(RenderNode.element("textarea")
                .css("j-textarea")
                .attr("name", name)
                .attr("rows", String.valueOf(rows))
                .attr("placeholder", placeholder)
                .attr("required", required)
                .attr("disabled", disabled)
                .attr("readonly", readonly)
                .attr("aria-invalid", !error.isBlank() ? "true" : null)
                .textChild(value));

        // An error replaces the hint: a non-blank error shows the error with role alert, and the
        // hint is not rendered at all.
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

    /**
     * Error styling is added first, then the variant, alias and boolean flag classes; every helper
     * acts on the same wrapper node.
     */
    private void decorateField(RenderNode field) {
        if (!error.isBlank()) {
            field.css("j-field--error");
        }
        modifier(field, "j-field", variant);
        addVariantAlias(field);
        flag(field, "j-field", "required", required);
        flag(field, "j-field", "disabled", disabled);
        flag(field, "j-field", "readonly", readonly);
        flag(field, "j-field", "dense", dense);
        flag(field, "j-field", "rounded", rounded);
        flag(field, "j-field", "square", square);
    }

    /**
     * Adds the class for the other spelling of the outline variant. Variant "outline" also gets
     * j-field--outlined, and "outlined" also gets j-field--outline. Other variants get nothing
     * here.
     */
    private void addVariantAlias(RenderNode field) {
        var token = token(variant);
        if ("outline".equals(token)) {
            field.css("j-field--outlined");
        } else if ("outlined".equals(token)) {
            field.css("j-field--outline");
        }
    }
}
