/*
 * Dots spinner: create() passes "dots" to JSpinnerVariant, whose switch draws three dots.
 */
package io.melsaren.ui.components;

/**
 * Dots spinner variant.
 */
public final class JSpinnerDots extends JSpinnerVariant<JSpinnerDots> {
    private JSpinnerDots() {
        super("dots");
    }

    public static JSpinnerDots create() {
        return new JSpinnerDots();
    }
}
