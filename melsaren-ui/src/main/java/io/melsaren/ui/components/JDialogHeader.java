/*
 * Builds a standalone dialog header with the same two classes as JDialog's built-in header. Caller
 * attributes are passed to JComponentSupport.attrs, and child nodes are added in the order they
 * were given.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Explicit Dialog header region. */
public final class JDialogHeader implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    /**
     * A repeated attribute name keeps the latest value.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();

    private JDialogHeader() {}

    public static JDialogHeader create() { return new JDialogHeader(); }

    public JDialogHeader attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    public JDialogHeader child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JDialogHeader child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // The header has no icon or title of its own. Its content is only the children supplied by
        // the caller.
        RenderNode header = RenderNode.element("j-dialog-header").css("j-dialog-header").css("j-dialog__header");
        JComponentSupport.attrs(header, attrs);
        for (RenderNode child : children) {
            header.child(child);
        }
        return header;
    }
}
