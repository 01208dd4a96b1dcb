/*
 * Gears spinner: create() passes "gears" to JSpinnerVariant, whose switch draws two outlined
 * circles.
 */
package io.melsaren.ui.components;

/**
 * Gears spinner variant.
 */
public final class JSpinnerGears extends JSpinnerVariant<JSpinnerGears> {
    private JSpinnerGears() {
        super("gears");
    }

    public static JSpinnerGears create() {
        return new JSpinnerGears();
    }
}
