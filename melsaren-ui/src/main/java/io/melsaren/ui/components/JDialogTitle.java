/*
 * Builds the title element for a dialog: a j-dialog-title element carrying any extra attributes,
 * with the text as its only child when that text is not empty.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Title slot for JDialog content. */
public final class JDialogTitle implements JvComponent {
    /**
     * Insertion-ordered, so attributes render in the order they were first set; setting a name
     * again replaces its value but keeps its place.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();
    private String text = "";

    private JDialogTitle(String text) {
        this.text = text == null ? "" : text;
    }

    public static JDialogTitle of(String text) {
        return new JDialogTitle(text);
    }

    public JDialogTitle text(String text) {
        this.text = text == null ? "" : text;
        return this;
    }

    public JDialogTitle attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode title = RenderNode.element("j-dialog-title").css("j-dialog-title");
        JComponentSupport.attrs(title, attrs);
        if (!text.isEmpty()) title.textChild(text);
        return title;
    }
}
