/*
 * Builds a banner region whose content area holds an optional icon and the message, followed by an
 * empty actions slot, with inline and rounded modifier classes turned on by flags.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JBanner implements JvComponent {
    private final String message;
    private String icon = "";
    private boolean inline = false, rounded = false;

    private JBanner(String message) { this.message = message; }

    public static JBanner create(String message) { return new JBanner(message); }

    public JBanner icon(String i) { this.icon = i; return this; }
    public JBanner inline(boolean v) { this.inline = v; return this; }
    public JBanner rounded(boolean v) { this.rounded = v; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode div = RenderNode.element("div").css("j-banner").attr("role", "region");
        if (inline) div.css("j-banner--inline");
        if (rounded) div.css("j-banner--rounded");
        var content = RenderNode.element("div").css("j-banner__content");
        // An empty icon name leaves out the icon span entirely.
        if (!icon.isEmpty()) content.child(RenderNode.element("span").css("j-banner__icon material-symbols-rounded").textChild(icon));
        content.child(RenderNode.element("span").css("j-banner__message").textChild(message));
        div.child(content);
        // The actions container is always emitted and is marked as the "actions" slot even when
        // nothing fills it.
        div.child(RenderNode.element("div").css("j-banner__actions").attr("data-jv-slot", "actions"));
        return div;
    }
}
