/*
 * Builds the render tree for an inline editable value. The tree has a clickable span that shows
 * the current value and a hidden dialog that holds an optional label, an input and Cancel/Set
 * buttons. The create factory fixes the field name and value, and the chained setters adjust the
 * label and input type before renderNode assembles the nodes. The data-jv-component, data-field
 * and data-action attributes are markers left for client-side code to act on.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Inline value that opens a small edit popup with Cancel/Set actions. */
public final class JPopupEdit implements JvComponent {
    private final String name;
    private final String value;
    private String label = "";
    private String type = "text";
    private boolean validate = false;

    private JPopupEdit(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static JPopupEdit create(String name, String value) {
        return new JPopupEdit(name, value);
    }

    public JPopupEdit label(String l) {
        this.label = l;
        return this;
    }

    public JPopupEdit type(String t) {
        this.type = t;
        return this;
    }

    public JPopupEdit validate(boolean v) {
        this.validate = v;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var wrap = RenderNode.element("span")
                .css("j-popup-edit")
                .attr("data-jv-component", "popup-edit")
                .attr("data-field", name);
        // An empty value renders as a non-breaking space, so the span still has text to show and
        // click. The input below still receives the raw value.
        wrap.child(RenderNode.element("span")
                .css("j-popup-edit__value")
                .attr("role", "button").attr("tabindex", "0")
                .attr("aria-haspopup", "dialog")
                .textChild(value.isEmpty() ? "\u00a0" : value));
        // The popup gets the boolean hidden attribute with an empty value, so it renders hidden
        // until something removes that attribute.
        var popup = RenderNode.element("div")
                .css("j-popup-edit__popup")
                .attr("role", "dialog").attr("hidden", "");
        // The label element is emitted only for a non-empty label, so the default "" leaves the
        // input without one.
        if (!label.isEmpty()) {
            popup.child(RenderNode.element("label").css("j-popup-edit__label").textChild(label));
        }
        // The same name feeds data-field on the wrapper and the input's name attribute, which ties
        // the dialog input to that field.
        popup.child(RenderNode.element("input")
                .css("j-popup-edit__input")
                .attr("type", type).attr("name", name).attr("value", value));
        // Both buttons are type "button", so they do not submit an enclosing form. Only
        // data-action tells them apart.
        popup.child(RenderNode.element("div").css("j-popup-edit__actions")
                .child(RenderNode.element("button").css("j-button j-button--flat")
                        .attr("type", "button").attr("data-action", "cancel").textChild("Cancel"))
                .child(RenderNode.element("button").css("j-button j-button--filled j-button--primary")
                        .attr("type", "button").attr("data-action", "set").textChild("Set")));
        wrap.child(popup);
        return wrap;
    }
}
