/*
 * Wraps child nodes in a semantic section element whose tag, role, aria label, variant, flags and
 * extra attributes can be configured. The setters only store values. renderNode creates the
 * element and hands the variant, the padded and full-width flags and the extra attributes to
 * JComponentSupport. It then appends the children in order. Component children are rendered when
 * added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Semantic content section wrapper. */
public final class JSection implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();
    /**
     * LinkedHashMap keeps extra attributes in insertion order. Repeating a name replaces its value
     * but keeps its first position.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();
    private String tag = "j-section";
    private String role = "";
    private String ariaLabel = "";
    private String variant = "";
    private boolean padded;
    private boolean fullWidth;

    private JSection() {
    }

    public static JSection create() {
        return new JSection();
    }

    public JSection tag(String tag) {
        this.tag = tag;
        return this;
    }

    public JSection role(String role) {
        this.role = role;
        return this;
    }

    public JSection ariaLabel(String ariaLabel) {
        this.ariaLabel = ariaLabel;
        return this;
    }

    public JSection variant(String variant) {
        this.variant = variant;
        return this;
    }

    public JSection padded() {
        return padded(true);
    }

    public JSection padded(boolean padded) {
        this.padded = padded;
        return this;
    }

    public JSection fullWidth() {
        return fullWidth(true);
    }

    public JSection fullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    /**
     * These extra attributes are applied at render time, after role and aria-label.
     */
    public JSection attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    public JSection child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JSection child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // The tag falls back to "j-section" whenever hasText rejects it. Role and aria-label are
        // always passed, even when they are the empty defaults.
        var section = RenderNode.element(JComponentSupport.hasText(tag) ? tag : "j-section")
                .css("j-section")
                .attr("role", role)
                .attr("aria-label", ariaLabel);
        JComponentSupport.modifier(section, "j-section", variant);
        JComponentSupport.flag(section, "j-section", "padded", padded);
        JComponentSupport.flag(section, "j-section", "full-width", fullWidth);
        JComponentSupport.attrs(section, attrs);
        for (var child : children) {
            section.child(child);
        }
        return section;
    }
}
