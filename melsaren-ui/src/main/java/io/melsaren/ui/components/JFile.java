/*
 * Renders a labelled file-upload control: a div with an optional label and a file input. The
 * input's accept, multiple and required attributes appear only when set. An empty container tagged
 * as the preview slot follows the input.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JFile implements JvComponent {

    private String  label    = "";
    private String  accept   = "";
    private boolean multiple = false;
    private boolean required = false;
    private String  name     = "";

    private JFile() {}

    public static JFile create(String label) {
        JFile f = new JFile();
        f.label = label;
        return f;
    }

    public JFile accept(String accept) {
        this.accept = accept;
        return this;
    }

    public JFile multiple(boolean multiple) {
        this.multiple = multiple;
        return this;
    }

    public JFile required(boolean required) {
        this.required = required;
        return this;
    }

    public JFile name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div").css("j-file");
        if (!label.isEmpty()) {
            wrap.child(RenderNode.element("label").css("j-file__label").textChild(label));
        }
        // The name attribute is always written, as an empty string when name was never set.
        RenderNode input = RenderNode.element("input")
            .css("j-file__input")
            .attr("type", "file")
            .attr("name", name);
        // Boolean attributes are written as true only when enabled; when off they are left out
        // entirely rather than set to false.
        if (!accept.isEmpty()) input.attr("accept", accept);
        if (multiple) input.attr("multiple", "true");
        if (required) input.attr("required", "true");
        wrap.child(input);
        wrap.child(RenderNode.element("div").css("j-file__preview").attr("data-jv-slot", "preview"));
        return wrap;
    }
}
