/*
 * Collects nodes for a stepper's button bar and lays them out in a div with role group. back and
 * next add a flat and a filled button tagged with a data-jv-stepper-action value. Children render
 * in the order they were added, and align picks the justify class.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Button-Leiste innerhalb eines {@link JStepper}, typischerweise
 * "Zur&#252;ck"/"Weiter"-Buttons. Ausrichtung &#252;ber
 * {@code align}:
 *
 * <pre>{@code
 * JStepper.create()
 *     .step(JStep.create("Account"))
 *     .navigation(JStepperNavigation.create().next("Weiter").back("Zurück"));
 * }</pre>
 */
public final class JStepperNavigation implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private String align = "right";

    private JStepperNavigation() {
    }

    public static JStepperNavigation create() {
        return new JStepperNavigation();
    }

    public JStepperNavigation align(String align) {
        this.align = align;
        return this;
    }

    public JStepperNavigation child(JvComponent child) {
        // The component is rendered here, at the moment it is added, and not when the bar itself
        // renders.
        return child(child.renderNode());
    }

    public JStepperNavigation child(RenderNode child) {
        this.children.add(child);
        return this;
    }

    public JStepperNavigation back(String label) {
        return child(JButton.flat(label).attr("data-jv-stepper-action", "back"));
    }

    public JStepperNavigation next(String label) {
        return child(JButton.filled(label).attr("data-jv-stepper-action", "next"));
    }

    @Override
    public RenderNode renderNode() {
        var nav = RenderNode.element("div")
                .css("j-stepper__nav")
                .attr("role", "group");
        // Only left, center and between get their own class. The default right, and any other
        // value, fall to justify-end.
        switch (JComponentSupport.token(align)) {
            case "left" -> nav.css("justify-start");
            case "center" -> nav.css("justify-center");
            case "between" -> nav.css("justify-between");
            default -> nav.css("justify-end");
        }
        for (var child : children) {
            nav.child(child);
        }
        return nav;
    }
}
