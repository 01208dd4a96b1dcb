/*
 * Renders tooltip text inside a span with role tooltip and the classes j-tooltip and
 * j-tooltip--<position>.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * Tooltip — {@code span.j-tooltip} holding the tooltip text.
 */
public final class JTooltip implements JvComponent {

    private final String text;
    /**
     * Only the four direction methods change this, and the last call wins. The default gives the
     * class j-tooltip--top.
     */
    private       String position = "top"; // top, bottom, left, right

    private JTooltip(final String text) { this.text = text; }

    public static JTooltip of(final String text) { return new JTooltip(text); }

    public JTooltip top()    { position = "top"; return this; }
    public JTooltip bottom() { position = "bottom"; return this; }
    public JTooltip left()   { position = "left"; return this; }
    public JTooltip right()  { position = "right"; return this; }

    @Override
    public RenderNode renderNode() {
        // The text is added as given, with no blank check, unlike JToolbarTitle.
        return RenderNode.element("span")
            .css("j-tooltip").css("j-tooltip--" + position)
            .attr("role", "tooltip")
            .textChild(text);
    }
}
