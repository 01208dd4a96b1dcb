/*
 * Renders a toolbar of flow-control buttons, placed by a position modifier class. Each enabled
 * feature adds buttons tagged with a data-jv-flow-action name.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JFlowControls implements JvComponent {

    private boolean zoom = true;
    private boolean fitView = true;
    private boolean interactive = true;
    private String position = "bottom-left";

    private JFlowControls() {}

    public static JFlowControls create() {
        return new JFlowControls();
    }

    public JFlowControls zoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    public JFlowControls fitView(boolean fitView) {
        this.fitView = fitView;
        return this;
    }

    public JFlowControls interactive(boolean interactive) {
        this.interactive = interactive;
        return this;
    }

    public JFlowControls position(String position) {
        this.position = position;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        String positionToken = JComponentSupport.token(position);
        // An empty position token falls back to the bottom-left class, but data-position still
        // carries the raw value passed in.
        RenderNode controls = RenderNode.element("div")
            .css("j-flow-controls")
            .css("j-flow-controls--" + (positionToken.isEmpty() ? "bottom-left" : positionToken))
            .attr("role", "toolbar")
            .attr("aria-label", "Flow controls")
            .attr("data-position", position);

        // With every flag at its default of true, the toolbar has four buttons in this order:
        // zoom-in, zoom-out, fit-view, toggle-interactive.
        if (zoom) {
            controls.child(button("zoom-in", "Zoom in", "add"));
            controls.child(button("zoom-out", "Zoom out", "remove"));
        }
        if (fitView) {
            controls.child(button("fit-view", "Fit view", "center_focus_strong"));
        }
        if (interactive) {
            controls.child(button("toggle-interactive", "Toggle interactive mode", "lock_open"));
        }
        return controls;
    }

    /**
     * The icon is ligature text inside a material-symbols-rounded span, so the glyph depends on
     * that icon font being loaded. The aria-label gives the button its accessible name.
     */
    private RenderNode button(String action, String label, String icon) {
        return RenderNode.element("button")
            .css("j-flow-controls__button")
            .attr("type", "button")
            .attr("data-jv-flow-action", action)
            .attr("aria-label", label)
            .child(RenderNode.element("span").css("material-symbols-rounded").textChild(icon));
    }
}
