/*
 * Renders a date input with type="date", wrapped in a div and preceded by an optional label.
 * Value, min and max are passed through as strings, and each is written only when non-empty.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JDatePicker implements JvComponent {
    /**
     * Every field starts empty, and the setters store what they are given without trimming or
     * checking.
     */
    private String label = "", value = "", min = "", max = "", name = "";
    private boolean required = false, readonly = false;

    private JDatePicker() {}

    public static JDatePicker create(String label) {
        JDatePicker d = new JDatePicker();
        d.label = label;
        return d;
    }

    public JDatePicker value(String v) { this.value = v; return this; }
    public JDatePicker min(String m) { this.min = m; return this; }
    public JDatePicker max(String m) { this.max = m; return this; }
    public JDatePicker name(String n) { this.name = n; return this; }
    public JDatePicker required(boolean r) { this.required = r; return this; }
    public JDatePicker readonly(boolean r) { this.readonly = r; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div").css("j-date-picker")
                .attr("data-jv-component", "date-picker");

        // The label element is added only when the label text is non-empty.
        if (!label.isEmpty()) {
            wrap.child(RenderNode.element("label").css("j-date-picker__label")
                    .textChild(label));
        }

        RenderNode input = RenderNode.element("input").css("j-date-picker__input")
                .attr("type", "date").attr("name", name);
        // The value is not checked against min or max here. Whatever strings are set are emitted
        // unchanged.
        if (!value.isEmpty()) input.attr("value", value);
        if (!min.isEmpty()) input.attr("min", min);
        if (!max.isEmpty()) input.attr("max", max);
        // Required and readonly are written as the string "true" only when they are set.
        if (required) input.attr("required", "true");
        if (readonly) input.attr("readonly", "true");
        wrap.child(input);

        return wrap;
    }
}
