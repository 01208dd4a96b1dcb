/*
 * Builds a standalone dialog panel for composing a dialog by hand. A variant string and wide and
 * medium flags are passed to JComponentSupport as class modifiers. An inline max-width is written
 * only for a positive width. Caller attributes and children follow, in that order.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Explicit Dialog panel slot for advanced dialog composition. */
public final class JDialogPanel implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private final Map<String, String> attrs = new LinkedHashMap<>();
    private String variant = "";
    /**
     * The width defaults to 0, which writes no inline style. JDialog, by contrast, always writes
     * its 500px default.
     */
    private int maxWidth;
    private boolean wide;
    private boolean medium;

    private JDialogPanel() {}

    public static JDialogPanel create() { return new JDialogPanel(); }

    public JDialogPanel variant(String variant) {
        this.variant = variant;
        return this;
    }

    public JDialogPanel maxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * The no-argument forms turn the flag on. The boolean forms can also turn it off again.
     */
    public JDialogPanel wide() { return wide(true); }
    public JDialogPanel wide(boolean wide) { this.wide = wide; return this; }

    public JDialogPanel medium() { return medium(true); }
    public JDialogPanel medium(boolean medium) { this.medium = medium; return this; }

    public JDialogPanel attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    public JDialogPanel child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JDialogPanel child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode panel = RenderNode.element("j-dialog-panel").css("j-dialog-panel");
        JComponentSupport.modifier(panel, "j-dialog-panel", variant);
        // Wide and medium are handled independently, so both can be on at once.
        JComponentSupport.flag(panel, "j-dialog-panel", "wide", wide);
        JComponentSupport.flag(panel, "j-dialog-panel", "medium", medium);
        // Zero or a negative width writes no style attribute.
        if (maxWidth > 0) {
            panel.attr("style", "max-width:" + maxWidth + "px");
        }
        JComponentSupport.attrs(panel, attrs);
        for (RenderNode child : children) {
            panel.child(child);
        }
        return panel;
    }
}
