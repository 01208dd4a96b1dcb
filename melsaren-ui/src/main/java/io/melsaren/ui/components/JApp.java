/*
 * Builds the root container div of an application, applying a text direction, an optional theme
 * and the collected children in the order they were added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用根容器。
 */
public final class JApp implements JvComponent {
    private String theme = "";
    private boolean rtl = false;
    private final List<RenderNode> children = new ArrayList<>();

    private JApp() {}

    public static JApp create() { return new JApp(); }

    public JApp theme(String theme) { this.theme = theme; return this; }
    public JApp rtl(boolean rtl) { this.rtl = rtl; return this; }

    /**
     * A component child is rendered at the moment it is added, so later changes to that component
     * do not show up in this container.
     */
    public JApp child(JvComponent child) { children.add(child.renderNode()); return this; }
    public JApp child(RenderNode child) { children.add(child); return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode app = RenderNode.element("div").css("j-app")
            .attr("dir", rtl ? "rtl" : "ltr");
        // A blank theme leaves data-theme out entirely rather than writing an empty value.
        if (!theme.isBlank()) app.attr("data-theme", theme);
        for (RenderNode child : children) app.child(child);
        return app;
    }
}
