/*
 * Emits a wrapper with observer settings as data attributes, a placeholder div, and the real
 * content inside a template element. Browsers parse template content but do not render it, so the
 * content stays hidden until something clones it out of the template.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.Locale;

public final class JLazy implements JvComponent {
    private final JvComponent child;
    private JvComponent placeholder;
    private String rootMargin = "0px";
    private double threshold = 0.0;
    private boolean once = true;
    private String minHeight = "";

    private JLazy(JvComponent child) {
        this.child = child;
    }

    public static JLazy of(JvComponent child) {
        return new JLazy(child);
    }

    public JLazy placeholder(JvComponent p) {
        this.placeholder = p;
        return this;
    }

    public JLazy rootMargin(String margin) {
        this.rootMargin = margin;
        return this;
    }

    public JLazy threshold(double t) {
        this.threshold = t;
        return this;
    }

    public JLazy once(boolean o) {
        this.once = o;
        return this;
    }

    public JLazy minHeight(String css) {
        // Null is stored as empty so the isBlank check in renderNode never sees null. A blank
        // value means no min-height style.
        this.minHeight = css == null ? "" : css;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so a
        // threshold of 0.25 is written as "0.2500".
        var wrap = RenderNode.element("div")
                .css("j-lazy")
                .attr("data-jv-component", "lazy")
                .attr("data-jv-lazy-once", String.valueOf(once))
                .attr("data-jv-lazy-margin", rootMargin)
                .attr("data-jv-lazy-threshold", String.format(Locale.ROOT, "%.4f", threshold));
        if (!minHeight.isBlank()) {
            wrap.style("min-height", minHeight);
        }
        var placeholderNode = RenderNode.element("div").css("j-lazy__placeholder");
        // The placeholder div is always emitted, and stays empty when no placeholder was set.
        if (placeholder != null) {
            placeholderNode.child(placeholder.renderNode());
        }
        wrap.child(placeholderNode);
        var tpl = RenderNode.element("template").css("j-lazy__content");
        if (child != null) {
            tpl.child(child.renderNode());
        }
        wrap.child(tpl);
        return wrap;
    }
}
