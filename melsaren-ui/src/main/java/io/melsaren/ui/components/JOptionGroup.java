/*
 * Renders a set of radio buttons or checkboxes that share one input `name` inside a `fieldset`.
 * Options keep their insertion order, and each one is wrapped in its own `label` so that clicking
 * the text toggles the input. `value()` collects the selected values, and during rendering each
 * option whose value is in that set is marked checked.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class JOptionGroup implements JvComponent {
    private final String name;
    /**
     * This is fixed by the factory used: `radio` sets false and `checkbox` sets true. It drives
     * the input type and the modifier class.
     */
    private final boolean checkbox;
    /**
     * Each entry is a two-slot array: the submitted value, then the visible label.
     */
    private final List<String[]> options = new ArrayList<>();
    /**
     * The `LinkedHashSet` collapses duplicate values. Values that match no option are kept but
     * have no effect on the output.
     */
    private final Set<String> selected = new LinkedHashSet<>();
    private boolean inline = false;

    private JOptionGroup(String name, boolean checkbox) {
        this.name = name;
        this.checkbox = checkbox;
    }

    public static JOptionGroup radio(String name) {
        return new JOptionGroup(name, false);
    }

    public static JOptionGroup checkbox(String name) {
        return new JOptionGroup(name, true);
    }

    public JOptionGroup option(String val, String label) {
        options.add(new String[]{val, label});
        return this;
    }

    public JOptionGroup value(String... vals) {
        // Adds to the existing selection rather than replacing it, so `value("a").value("b")`
        // selects both.
        selected.addAll(Arrays.asList(vals));
        return this;
    }

    public JOptionGroup inline(boolean v) {
        this.inline = v;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        String type = checkbox ? "checkbox" : "radio";
        RenderNode fieldset = RenderNode.element("fieldset")
                .css("j-option-group")
                .css("j-option-group--" + type);
        if (inline) fieldset.css("j-option-group--inline");

        for (String[] opt : options) {
            // Options are matched by their submitted value, not by their label.
            boolean checked = selected.contains(opt[0]);
            RenderNode lbl = RenderNode.element("label").css("j-option-group__item");
            RenderNode input = RenderNode.element("input")
                    .attr("type", type)
                    .attr("name", name)
                    .attr("value", opt[0]);
            if (checked) input.attr("checked", "checked");
            lbl.child(input);
            lbl.child(RenderNode.element("span").css("j-option-group__label").textChild(opt[1]));
            fieldset.child(lbl);
        }
        return fieldset;
    }
}
