/*
 * Renders a list item row with an optional colored icon action on each side and a content area
 * holding the label text followed by a slot element. Side colors become class suffixes, defaulting
 * to positive on the left and negative on the right.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Swipeable list item with side actions. */
public final class JSlideItem implements JvComponent {
    private String label = "";
    private String leftIcon = "";
    private String leftColor = "positive";
    private String rightIcon = "";
    private String rightColor = "negative";

    private JSlideItem() {}

    public static JSlideItem create() { return new JSlideItem(); }

    public JSlideItem label(String l) { this.label = l; return this; }
    public JSlideItem leftIcon(String i) { this.leftIcon = i; return this; }
    public JSlideItem leftColor(String c) { this.leftColor = c; return this; }
    public JSlideItem rightIcon(String i) { this.rightIcon = i; return this; }
    public JSlideItem rightColor(String c) { this.rightColor = c; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div").css("j-slide-item").attr("data-jv-component", "slide-item");

        // Left action
        if (!leftIcon.isEmpty()) {
            // The left action is emitted only when leftIcon is non-empty, so leftColor alone has
            // no effect.
            wrap.child(RenderNode.element("div")
                    .css("j-slide-item__action j-slide-item__action--left j-slide-item__action--" + leftColor)
                    .child(RenderNode.element("span").css("material-symbols-rounded").textChild(leftIcon)));
        }

        // Content
        RenderNode content = RenderNode.element("div").css("j-slide-item__content");
        // The label text comes before the slot, so slotted content appears after it.
        if (!label.isEmpty()) content.textChild(label);
        content.child(RenderNode.element("slot"));
        wrap.child(content);

        // Right action
        if (!rightIcon.isEmpty()) {
            // Mirrors the left action. The icon name is text used with the
            // material-symbols-rounded class.
            wrap.child(RenderNode.element("div")
                    .css("j-slide-item__action j-slide-item__action--right j-slide-item__action--" + rightColor)
                    .child(RenderNode.element("span").css("material-symbols-rounded").textChild(rightIcon)));
        }

        return wrap;
    }
}
