/*
 * Renders a radio input and a text span inside a label element, so clicking the text also selects
 * the radio. create supplies the label text, and chained setters set name, value, checked and
 * disabled.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Radio button wrapped in a `<label>`. */
public final class JRadio implements JvComponent {
    private String label = "";
    /**
     * name and value default to empty strings and are always emitted as attributes. Radios that
     * share a name form one group in the browser.
     */
    private String name = "";
    private String value = "";
    private boolean checked = false;
    private boolean disabled = false;

    private JRadio() {
    }

    public static JRadio create(String label) {
        var r = new JRadio();
        r.label = label;
        return r;
    }

    public JRadio name(String n) {
        this.name = n;
        return this;
    }

    public JRadio value(String v) {
        this.value = v;
        return this;
    }

    public JRadio checked(boolean c) {
        this.checked = c;
        return this;
    }

    public JRadio disabled(boolean d) {
        this.disabled = d;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var wrap = RenderNode.element("label").css("j-radio");
        var input = RenderNode.element("input")
                .attr("type", "radio").css("j-radio__input")
                .attr("name", name).attr("value", value);
        // checked and disabled are added only when true, because an HTML boolean attribute counts
        // as set whenever it is present, whatever its value.
        if (checked) input.attr("checked", "checked");
        if (disabled) input.attr("disabled", "disabled");
        wrap.child(input);
        wrap.child(RenderNode.element("span").css("j-radio__label").textChild(label));
        return wrap;
    }
}
