/*
 * Renders one named tab panel as a div whose data-panel attribute carries the name and whose
 * content comes through a slot element; JTabPanels matches that name against its active value to
 * decide visibility.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JTabPanel implements JvComponent {

    private final String name;

    private JTabPanel(String name) {
        this.name = name;
    }

    public static JTabPanel create(String name) {
        return new JTabPanel(name);
    }

    public String name() {
        return name;
    }

    @Override
    public RenderNode renderNode() {
        return RenderNode.element("div")
                .css("j-tab-panel")
                .attr("role", "tabpanel")
                .attr("data-panel", name)
                .child(RenderNode.element("slot"));
    }
}
