/*
 * Groups tab panels and shows only those whose name equals the active value given at creation. A
 * shown panel gets an active class, and every other panel gets the hidden attribute.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JTabPanels implements JvComponent {

    private final String modelValue;
    private final List<JTabPanel> panels = new ArrayList<>();

    private JTabPanels(String modelValue) {
        this.modelValue = modelValue;
    }

    public static JTabPanels create(String active) {
        return new JTabPanels(active);
    }

    public JTabPanels panel(JTabPanel p) {
        panels.add(p);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var div = RenderNode.element("div")
                .css("j-tab-panels")
                .attr("data-active-panel", modelValue);

        for (var p : panels) {
            var node = p.renderNode();
            // Each panel name must be non-null here. When several panels share the active name,
            // all of them are shown.
            if (p.name().equals(modelValue)) {
                node.css("j-tab-panel--active");
            } else {
                node.attr("hidden", "");
            }
            div.child(node);
        }

        return div;
    }
}
