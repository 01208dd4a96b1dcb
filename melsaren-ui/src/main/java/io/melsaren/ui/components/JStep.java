/*
 * Renders one step as a list item for a stepper list: a Material Symbols span as its dot, followed
 * by the title and an optional caption. The done and error flags add modifier classes and choose
 * the icon. title, isDone and isError expose this state to the enclosing stepper.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * Schritt innerhalb eines {@link JStepper}, mit optionalem Untertitel,
 * Icon und Statuszustand.
 *
 * <pre>{@code
 * JStep.create("Account").caption("Zugangsdaten").done(true)
 * }</pre>
 */
public final class JStep implements JvComponent {

    private final String title;
    private String caption = "";
    private String icon = "";
    private boolean done = false;
    private boolean error = false;

    private JStep(String title) {
        this.title = title;
    }

    public static JStep create(String title) {
        return new JStep(title);
    }

    public JStep caption(String c) {
        this.caption = c;
        return this;
    }

    public JStep icon(String i) {
        this.icon = i;
        return this;
    }

    public JStep done(boolean d) {
        this.done = d;
        return this;
    }

    public JStep error(boolean e) {
        this.error = e;
        return this;
    }

    public String title() {
        return title;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public RenderNode renderNode() {
        var li = RenderNode.element("li").css("j-step");
        if (done) {
            li.css("j-step--done");
        }
        if (error) {
            li.css("j-step--error");
        }
        // Icon precedence is error, then done, then a custom icon, then circle. For example,
        // done(true).error(true) shows error and carries both modifier classes. A stepper that
        // adds j-step--done afterwards does not change the icon chosen here.
        String dotIcon = error ? "error" : done ? "check_circle"
                : (!icon.isEmpty() ? icon : "circle");
        li.child(RenderNode.element("span")
                .css("j-step__dot material-symbols-rounded")
                .textChild(dotIcon));
        var labels = RenderNode.element("div").css("j-step__labels");
        labels.child(RenderNode.element("div").css("j-step__title").textChild(title));
        // An empty caption, the default, adds no caption element.
        if (!caption.isEmpty()) {
            labels.child(RenderNode.element("div").css("j-step__caption").textChild(caption));
        }
        return li.child(labels);
    }
}
