/*
 * Builds a standalone dialog content element from optional text, extra attributes and child nodes,
 * for composing a dialog by hand. Unlike JDialog's built-in content region, it does not set a
 * data-jv-slot attribute itself.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Explicit Dialog content region. */
public final class JDialogContent implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    /**
     * Attributes keep insertion order, and a repeated name keeps its latest value. The map is
     * handed to JComponentSupport.attrs at render time.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();
    private String text = "";

    private JDialogContent() {}

    public static JDialogContent create() { return new JDialogContent(); }

    public JDialogContent text(String text) {
        // Null becomes "" so the isEmpty check in renderNode holds.
        this.text = text == null ? "" : text;
        return this;
    }

    public JDialogContent attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    public JDialogContent child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JDialogContent child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode content = RenderNode.element("j-dialog-content").css("j-dialog-content");
        JComponentSupport.attrs(content, attrs);
        // The text is placed before the children.
        if (!text.isEmpty()) {
            content.textChild(text);
        }
        for (RenderNode child : children) {
            content.child(child);
        }
        return content;
    }
}
