/*
 * Renders a switch: a label wrapping a checkbox input with role switch, a track span containing a
 * thumb span for the visual, and an optional caption.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JToggle implements JvComponent {

    private String label = "";
    private boolean checked = false;
    private boolean disabled = false;
    private String name = "";
    private String color = "primary";

    private JToggle() {
    }

    public static JToggle create(String label) {
        var t = new JToggle();
        t.label = label;
        return t;
    }

    public JToggle checked(boolean c) {
        checked = c;
        return this;
    }

    public JToggle disabled(boolean d) {
        disabled = d;
        return this;
    }

    public JToggle name(String n) {
        name = n;
        return this;
    }

    public JToggle color(String c) {
        color = c;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // The colour is appended into a modifier class; for example, color("success") yields
        // j-toggle--success, and the default is primary.
        var lbl = RenderNode.element("label").css("j-toggle").css("j-toggle--" + color);
        var input = RenderNode.element("input")
                .attr("type", "checkbox").attr("role", "switch")
                .css("j-toggle__input").attr("name", name);
        // Checked and disabled are written as attributes only when true; false leaves them off
        // entirely.
        if (checked)
            input.attr("checked", "checked");
        if (disabled)
            input.attr("disabled", "disabled");
        lbl.child(input);
        // Track and thumb are empty spans placed after the input, which remains the element that
        // holds the state.
        lbl.child(RenderNode.element("span").css("j-toggle__track")
                .child(RenderNode.element("span").css("j-toggle__thumb")));
        if (!label.isEmpty()) {
            lbl.child(RenderNode.element("span").css("j-toggle__label").textChild(label));
        }
        return lbl;
    }
}
