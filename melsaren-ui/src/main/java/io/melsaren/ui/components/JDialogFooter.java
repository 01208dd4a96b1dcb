/*
 * Builds a standalone dialog footer with the same two classes as JDialog's default footer. An
 * alignment value goes to JComponentSupport.modifier, the extra attributes go to
 * JComponentSupport.attrs, and the children are added in order.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Explicit Dialog footer/actions region. */
public final class JDialogFooter implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private final Map<String, String> attrs = new LinkedHashMap<>();
    /**
     * The alignment is stored exactly as given, with no null or blank handling. It is passed to
     * JComponentSupport.modifier with the base "j-dialog-footer".
     */
    private String align = "";

    private JDialogFooter() {}

    public static JDialogFooter create() { return new JDialogFooter(); }

    public JDialogFooter align(String align) {
        this.align = align;
        return this;
    }

    public JDialogFooter attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    public JDialogFooter child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JDialogFooter child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode footer = RenderNode.element("j-dialog-footer").css("j-dialog-footer").css("j-dialog-actions");
        // The modifier is applied before the caller's attributes, and the children come last.
        JComponentSupport.modifier(footer, "j-dialog-footer", align);
        JComponentSupport.attrs(footer, attrs);
        for (RenderNode child : children) {
            footer.child(child);
        }
        return footer;
    }
}
