/*
 * Renders a button of type button that points at a file input through aria-controls. It shows an
 * icon span and, unless round is set, a visible label span. The target id comes from forInput and
 * should match the id that JUploader gives its input through inputId. The defaults are the label
 * "Add files" and the icon "add".
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * Add-file trigger for uploader layouts that render the list row separately.
 */
public final class JUploaderAddTrigger implements JvComponent {

    private String  label = "Add files";
    private String  icon = "add";
    private String  inputId = "";
    private boolean dense;
    private boolean round;

    private JUploaderAddTrigger() {}

    public static JUploaderAddTrigger create() {
        return new JUploaderAddTrigger();
    }

    public static JUploaderAddTrigger of(final String label) {
        return create().label(label);
    }

    public JUploaderAddTrigger label(final String label) {
        this.label = label;
        return this;
    }

    public JUploaderAddTrigger icon(final String icon) {
        this.icon = icon;
        return this;
    }

    public JUploaderAddTrigger forInput(final String inputId) {
        this.inputId = inputId;
        return this;
    }

    /**
     * The no-argument forms turn the flag on, and the boolean forms can also turn it off.
     */
    public JUploaderAddTrigger dense()                     { return dense(true); }
    public JUploaderAddTrigger dense(final boolean dense)  { this.dense = dense; return this; }
    public JUploaderAddTrigger round()                     { return round(true); }
    public JUploaderAddTrigger round(final boolean round)  { this.round = round; return this; }

    @Override
    public RenderNode renderNode() {
        var button = RenderNode.element("button")
            .css("j-uploader__add-trigger")
            .attr("type", "button")
            .attr("data-jv-uploader-add-trigger", true)
            .attr("aria-controls", inputId);

        if (dense) button.css("j-uploader__add-trigger--dense");
        if (round) button.css("j-uploader__add-trigger--round");

        // The icon span is skipped when JComponentSupport.hasText rejects the icon value.
        if (JComponentSupport.hasText(icon)) {
            button.child(RenderNode.element("span")
                .css("material-symbols-rounded")
                .textChild(icon));
        }
        // A round button puts the label in aria-label instead of a visible span. For example,
        // round() with the default values renders only the "add" icon span, with aria-label "Add
        // files".
        if (JComponentSupport.hasText(label) && !round) {
            button.child(RenderNode.element("span")
                .css("j-uploader__add-trigger-label")
                .textChild(label));
        } else if (JComponentSupport.hasText(label)) {
            button.attr("aria-label", label);
        }
        return button;
    }
}
