/*
 * Builds a square avatar from initials, an image or an icon, with a color modifier class and an
 * inline size.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JAvatar implements JvComponent {
    private String text = "", src = "", icon = "";
    private String color = "primary";
    private int size = 40;

    private JAvatar() {}

    public static JAvatar initials(String initials) {
        var a = new JAvatar(); a.text = initials; return a;
    }

    public static JAvatar image(String src) {
        var a = new JAvatar(); a.src = src; return a;
    }

    public static JAvatar icon(String icon) {
        var a = new JAvatar(); a.icon = icon; return a;
    }

    public JAvatar color(String c) { this.color = c; return this; }
    public JAvatar size(int px) { this.size = px; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode div = RenderNode.element("div").css("j-avatar").css("j-avatar--" + color)
            .attr("aria-hidden", "true").attr("style",
                "width:" + size + "px;height:" + size + "px;font-size:" + (size / 2.5) + "px");
        // Exactly one child is added: the image if src is non-empty, else the icon, else the text
        // span, which is emitted even when the text is empty.
        if (!src.isEmpty()) {
            // The empty alt matches the aria-hidden on the wrapper, so the image adds nothing for
            // assistive technology.
            div.child(RenderNode.element("img").attr("src", src).attr("alt", "").css("j-avatar__img"));
        } else if (!icon.isEmpty()) {
            div.child(RenderNode.element("span").css("j-avatar__icon material-symbols-rounded").textChild(icon));
        } else {
            div.child(RenderNode.element("span").css("j-avatar__text").textChild(text));
        }
        return div;
    }
}
