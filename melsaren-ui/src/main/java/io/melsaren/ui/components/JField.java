/*
 * Renders a labelled form-field wrapper: a div whose modifier classes come from the variant and
 * the boolean flags. It holds an optional label, a control area with a slot for the actual input,
 * and then either an error line or a hint line. Each setter mutates the builder and returns it.
 * The no-argument shortcuts pass true or a fixed variant name to the general setter.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JField implements JvComponent {

    /**
     * All text fields start empty, so the isEmpty checks in renderNode skip the label, hint and
     * error sections until they are set.
     */
    private String  label      = "";
    private String  hint       = "";
    private String  error      = "";
    private String  variant    = "";
    private boolean required   = false;
    private boolean dense      = false;
    private boolean rounded    = false;
    private boolean square     = false;
    private boolean disabled   = false;
    private boolean readonly   = false;

    private JField() {}

    public static JField create(String label) {
        JField f = new JField();
        f.label = label;
        return f;
    }

    public JField hint(String h) {
        this.hint = h;
        return this;
    }

    public JField error(String message) {
        this.error = message;
        return this;
    }

    public JField required(boolean required) {
        this.required = required;
        return this;
    }

    public JField required() {
        return required(true);
    }

    public JField variant(String variant) {
        this.variant = variant;
        return this;
    }

    public JField outlined() {
        return variant("outlined");
    }

    public JField outline() {
        return variant("outline");
    }

    public JField filled() {
        return variant("filled");
    }

    public JField standout() {
        return variant("standout");
    }

    public JField borderless() {
        return variant("borderless");
    }

    public JField dense(boolean dense) {
        this.dense = dense;
        return this;
    }

    public JField dense() {
        return dense(true);
    }

    public JField rounded(boolean rounded) {
        this.rounded = rounded;
        return this;
    }

    public JField rounded() {
        return rounded(true);
    }

    public JField square(boolean square) {
        this.square = square;
        return this;
    }

    public JField square() {
        return square(true);
    }

    public JField disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public JField disabled() {
        return disabled(true);
    }

    public JField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public JField readonly() {
        return readonly(true);
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div").css("j-field");
        // A non-empty error marks the wrapper with the error class here and, further down, also
        // replaces the hint.
        if (!error.isEmpty()) {
            wrap.css("j-field--error");
        }
        // The variant goes through JComponentSupport.modifier, then addVariantAlias adds the class
        // of the other outline spelling.
        JComponentSupport.modifier(wrap, "j-field", variant);
        addVariantAlias(wrap);
        JComponentSupport.flag(wrap, "j-field", "required", required);
        JComponentSupport.flag(wrap, "j-field", "dense", dense);
        JComponentSupport.flag(wrap, "j-field", "rounded", rounded);
        JComponentSupport.flag(wrap, "j-field", "square", square);
        JComponentSupport.flag(wrap, "j-field", "disabled", disabled);
        JComponentSupport.flag(wrap, "j-field", "readonly", readonly);

        if (!label.isEmpty()) {
            RenderNode lbl = RenderNode.element("label").css("j-field__label").textChild(label);
            // The visual asterisk is hidden from assistive tech. It only appears when there is a
            // label to attach it to.
            if (required) {
                lbl.child(RenderNode.element("span").css("j-field__required").attr("aria-hidden", "true").textChild(" *"));
            }
            wrap.child(lbl);
        }
        wrap.child(RenderNode.element("div").css("j-field__control").child(RenderNode.element("slot")));
        // Error and hint never show together: with both set, only the error span appears, marked
        // role=alert.
        if (!error.isEmpty()) {
            wrap.child(RenderNode.element("span").css("j-field__error").attr("role", "alert").textChild(error));
        } else if (!hint.isEmpty()) {
            wrap.child(RenderNode.element("span").css("j-field__hint").textChild(hint));
        }
        return wrap;
    }

    /**
     * Makes outline and outlined interchangeable. A variant token of outline also gets
     * j-field--outlined, and outlined also gets j-field--outline, so styles written for either
     * spelling apply.
     */
    private void addVariantAlias(RenderNode wrap) {
        String token = JComponentSupport.token(variant);
        if ("outline".equals(token)) {
            wrap.css("j-field--outlined");
        } else if ("outlined".equals(token)) {
            wrap.css("j-field--outline");
        }
    }
}
