/*
 * Renders a notification div that screen readers announce politely, holding the message text and
 * an optional action button.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Snackbar notification. */
public final class JSnackbar implements JvComponent {
    private final String message;
    private String action = "";
    private boolean visible = true;

    private JSnackbar(String message) { this.message = message; }

    public static JSnackbar of(String message) { return new JSnackbar(message); }

    /**
     * A blank action string means no button is rendered.
     */
    public JSnackbar action(String action) { this.action = action; return this; }
    public JSnackbar visible(boolean visible) { this.visible = visible; return this; }

    @Override
    public RenderNode renderNode() {
        // visible is inverted into the hidden attribute, so visible(false) hides the snackbar
        // while keeping it in the tree.
        RenderNode snackbar = RenderNode.element("div")
                .css("j-snackbar")
                .attr("role", "status")
                .attr("aria-live", "polite")
                .attr("hidden", !visible);
        snackbar.child(RenderNode.element("span").css("j-snackbar__message").textChild(message));
        if (!action.isBlank()) {
            snackbar.child(RenderNode.element("button")
                    .css("j-snackbar__action")
                    .attr("type", "button")
                    .textChild(action));
        }
        return snackbar;
    }
}
