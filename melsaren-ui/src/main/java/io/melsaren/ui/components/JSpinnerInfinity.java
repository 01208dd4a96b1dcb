/*
 * Infinity spinner: create() passes "infinity" to JSpinnerVariant, whose switch draws a looped
 * stroke path.
 */
package io.melsaren.ui.components;

/**
 * Infinity spinner variant.
 */
public final class JSpinnerInfinity extends JSpinnerVariant<JSpinnerInfinity> {
    private JSpinnerInfinity() {
        super("infinity");
    }

    public static JSpinnerInfinity create() {
        return new JSpinnerInfinity();
    }
}
