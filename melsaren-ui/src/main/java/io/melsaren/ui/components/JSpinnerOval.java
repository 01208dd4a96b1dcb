/*
 * Oval spinner: create() passes "oval" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Oval spinner variant.
 */
public final class JSpinnerOval extends JSpinnerVariant<JSpinnerOval> {
    private JSpinnerOval() {
        super("oval");
    }

    public static JSpinnerOval create() {
        return new JSpinnerOval();
    }
}
