/*
 * Puff spinner: create() passes "puff" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Puff spinner variant.
 */
public final class JSpinnerPuff extends JSpinnerVariant<JSpinnerPuff> {
    private JSpinnerPuff() {
        super("puff");
    }

    public static JSpinnerPuff create() {
        return new JSpinnerPuff();
    }
}
