/*
 * Renders an ordered step list inside a nav, followed by a content div with a default slot and
 * then, if set, the navigation bar. Each JStep renders itself first. The stepper then adds active
 * and done classes from the active index, so a step's look depends on both its own flags and its
 * position.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Step-by-Step-Prozess-Indikator mit Statuszust&#228;nden. Stellt den
 * Inhaltsbereich &#252;ber den Default-Slot bereit.
 *
 * <pre>{@code
 * JStepper.create()
 *     .step(JStep.create("Account").done(true))
 *     .step(JStep.create("Profil"))
 *     .step(JStep.create("Best&#228;tigung"))
 *     .active(1);
 * }</pre>
 */
public final class JStepper implements JvComponent {

    private final List<JStep> steps = new ArrayList<>();
    private JStepperNavigation navigation;
    /**
     * Zero-based index into steps and not range-checked. Past the end, every non-error step is
     * marked done and none is active. A negative index marks nothing.
     */
    private int active = 0;
    private boolean horizontal = true;
    private boolean alternative = false;

    private JStepper() {
    }

    public static JStepper create() {
        return new JStepper();
    }

    public JStepper step(JStep s) {
        steps.add(s);
        return this;
    }

    public JStepper active(int i) {
        this.active = i;
        return this;
    }

    public JStepper horizontal(boolean h) {
        this.horizontal = h;
        return this;
    }

    public JStepper alternative(boolean a) {
        this.alternative = a;
        return this;
    }

    public JStepper navigation(JStepperNavigation nav) {
        this.navigation = nav;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        String dir = horizontal ? "horizontal" : "vertical";
        var nav = RenderNode.element("nav")
                .css("j-stepper j-stepper--" + dir)
                .attr("aria-label", "Steps");
        if (alternative) {
            nav.css("j-stepper--alternative");
        }
        var ol = RenderNode.element("ol").css("j-stepper__list");
        for (int i = 0; i < steps.size(); i++) {
            var li = steps.get(i).renderNode();
            if (i == active) {
                li.css("j-step--active").attr("aria-current", "step");
            }
            // Steps before the active one are shown as done unless they are flagged error. Only
            // the class is added, so their dot keeps the icon JStep chose.
            if (i < active && !steps.get(i).isError()) {
                li.css("j-step--done");
            }
            ol.child(li);
            // Connectors go only between steps. For example, three steps yield step, connector,
            // step, connector, step.
            if (i < steps.size() - 1) {
                ol.child(RenderNode.element("li").css("j-stepper__connector"));
            }
        }
        nav.child(ol);
        nav.child(RenderNode.element("div")
                .css("j-stepper__content")
                .child(RenderNode.element("slot")));
        // Without navigation(...), no button bar is rendered.
        if (navigation != null) {
            nav.child(navigation.renderNode());
        }
        return nav;
    }
}
