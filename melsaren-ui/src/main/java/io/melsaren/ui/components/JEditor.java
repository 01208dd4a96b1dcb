/*
 * Renders an editor shell: a wrapper div with a fixed pixel height, an empty toolbar div hidden
 * from assistive technology, and a textarea that carries the field name and initial value.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Java builder for the Melsaren editor shell. */
public final class JEditor implements JvComponent {
    private String name = "";
    private String value = "";
    /**
     * Default height in pixels, written straight into the wrapper's inline style; for example
     * height(320) gives "height:320px".
     */
    private int height = 200;
    private boolean dense = false;
    private boolean readonly = false;

    private JEditor() {}

    public static JEditor create(String name) {
        JEditor e = new JEditor();
        e.name = name;
        return e;
    }

    public JEditor value(String v)       { value = v; return this; }
    public JEditor height(int px)        { height = px; return this; }
    public JEditor dense(boolean d)      { dense = d; return this; }
    public JEditor readonly(boolean r)   { readonly = r; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div")
                .css("j-editor")
                .attr("data-jv-component", "editor")
                .attr("style", "height:" + height + "px");
        if (dense) wrap.css("j-editor--dense");
        // Read-only is marked twice: as data-readonly on the wrapper and as the native readonly
        // attribute on the textarea.
        if (readonly) wrap.attr("data-readonly", "true");

        wrap.child(RenderNode.element("div")
                .css("j-editor__toolbar")
                .attr("aria-hidden", "true"));

        RenderNode ta = RenderNode.element("textarea")
                .css("j-editor__content")
                .attr("name", name);
        if (readonly) ta.attr("readonly", "");
        // An empty value leaves the textarea without a text child.
        if (!value.isEmpty()) ta.textChild(value);
        wrap.child(ta);
        return wrap;
    }
}
