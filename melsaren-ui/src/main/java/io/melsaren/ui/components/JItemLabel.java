/*
 * Renders one line of item text in a div, with overline, caption and header styles that can be
 * combined, plus an optional limit on visible lines. Each static factory sets one style up front.
 * The instance methods of the same names add further styles to an existing label.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JItemLabel implements JvComponent {
    private final String text;
    private boolean overline = false;
    private boolean caption = false;
    private boolean header = false;
    /**
     * Zero or any negative value means no line limit.
     */
    private int lines = 0;

    private JItemLabel(String text) {
        this.text = text;
    }

    public static JItemLabel of(String text) {
        return new JItemLabel(text);
    }

    public static JItemLabel caption(String text) {
        var l = new JItemLabel(text);
        l.caption = true;
        return l;
    }

    public static JItemLabel overline(String text) {
        var l = new JItemLabel(text);
        l.overline = true;
        return l;
    }

    public static JItemLabel header(String text) {
        var l = new JItemLabel(text);
        l.header = true;
        return l;
    }

    public JItemLabel lines(int n) {
        this.lines = n;
        return this;
    }

    public JItemLabel overline() {
        this.overline = true;
        return this;
    }

    public JItemLabel caption() {
        this.caption = true;
        return this;
    }

    public JItemLabel header() {
        this.header = true;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var div = RenderNode.element("div").css("j-item__label").textChild(text);
        if (overline) div.css("j-item__label--overline text-overline");
        if (caption) div.css("j-item__label--caption text-caption");
        if (header) div.css("j-item__label--header");
        // One line uses the ellipsis class. More lines use a WebKit line-clamp inline style; for
        // example, lines(3) yields -webkit-line-clamp:3.
        if (lines == 1) {
            div.css("ellipsis");
        } else if (lines > 1) {
            div.attr("style",
                    "overflow:hidden;display:-webkit-box;-webkit-box-orient:vertical;-webkit-line-clamp:"
                            + lines);
        }
        return div;
    }
}
