/*
 * Builds a small badge span that shows text content or, in dot mode, only a modifier class with no
 * text; the color modifier defaults to error.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JBadge implements JvComponent {
    private String content = "";
    private String color = "error";
    private boolean dot = false;

    private JBadge() {}

    public static JBadge of(String content) { var b = new JBadge(); b.content = content; return b; }
    public static JBadge dot() { var b = new JBadge(); b.dot = true; return b; }

    public JBadge color(String c) { this.color = c; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode span = RenderNode.element("span").css("j-badge").css("j-badge--" + color);
        // A dot badge gets no text child, so it never shows content.
        if (dot) span.css("j-badge--dot");
        else span.textChild(content);
        return span;
    }
}
