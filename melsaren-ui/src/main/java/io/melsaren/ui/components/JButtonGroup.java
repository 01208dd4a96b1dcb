/*
 * Wraps any number of components in a "div" with role "group" and renders each one in the order it
 * was added. spread and outline each add their own modifier class to the wrapper.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JButtonGroup implements JvComponent {
    private final List<JvComponent> buttons = new ArrayList<>();
    private boolean spread = false, outline = false, flat = false, push = false;

    private JButtonGroup() {}
    public static JButtonGroup create() { return new JButtonGroup(); }
    /**
     * The component is stored, not rendered; renderNode is called on it only when the group itself
     * renders.
     */
    public JButtonGroup button(JvComponent btn) { buttons.add(btn); return this; }
    public JButtonGroup spread(boolean s) { this.spread = s; return this; }
    public JButtonGroup outline(boolean o) { this.outline = o; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode div = RenderNode.element("div").css("j-button-group").attr("role", "group");
        if (spread) div.css("j-button-group--spread");
        if (outline) div.css("j-button-group--outline");
        for (JvComponent btn : buttons) div.child(btn.renderNode());
        return div;
    }
}
