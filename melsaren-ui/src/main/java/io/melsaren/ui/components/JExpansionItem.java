/*
 * Renders a collapsible item on native details and summary elements. The summary holds an optional
 * icon, a label block with an optional caption, and a fixed expand_more arrow. The content area
 * holds the optional body text followed by a slot, so given text and slotted content can both
 * appear.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Java builder for Melsaren expansion-item shell. */
public final class JExpansionItem implements JvComponent {
    private final String label;
    private String body = "";
    /**
     * Empty strings for icon, caption and body mean the matching element or text is not rendered.
     */
    private String icon = "";
    private String caption = "";
    /**
     * Closed by default; when set, open is rendered as an empty-valued attribute, which the
     * details element reads as expanded.
     */
    private boolean open = false;
    private boolean dense = false;

    private JExpansionItem(String label) { this.label = label; }

    public static JExpansionItem create(String label) { return new JExpansionItem(label); }

    public JExpansionItem body(String b)    { body = b; return this; }
    public JExpansionItem icon(String i)    { icon = i; return this; }
    public JExpansionItem caption(String c) { caption = c; return this; }
    public JExpansionItem open(boolean o)   { open = o; return this; }
    public JExpansionItem dense(boolean d)  { dense = d; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode details = RenderNode.element("details").css("j-expansion-item");
        if (dense) details.css("j-expansion-item--dense");
        if (open) details.attr("open", "");

        RenderNode summary = RenderNode.element("summary").css("j-expansion-item__header");
        // The icon name is rendered as the text of a material-symbols-rounded span, placed before
        // the label block.
        if (!icon.isEmpty()) {
            summary.child(RenderNode.element("span")
                    .css("j-expansion-item__icon material-symbols-rounded")
                    .textChild(icon));
        }
        RenderNode labelDiv = RenderNode.element("div").css("j-expansion-item__label-wrap");
        labelDiv.child(RenderNode.element("div").css("j-expansion-item__label").textChild(label));
        if (!caption.isEmpty()) {
            labelDiv.child(RenderNode.element("div").css("j-expansion-item__caption").textChild(caption));
        }
        summary.child(labelDiv);
        summary.child(RenderNode.element("span")
                .css("j-expansion-item__arrow material-symbols-rounded")
                .textChild("expand_more"));
        details.child(summary);

        RenderNode content = RenderNode.element("div").css("j-expansion-item__content");
        if (!body.isEmpty()) content.textChild(body);
        // The slot is always added, even when body text is present.
        content.child(RenderNode.element("slot"));
        details.child(content);
        return details;
    }
}
