/*
 * Pie spinner: create() passes "pie" to JSpinnerVariant, whose switch draws a three-quarter disc.
 */
package io.melsaren.ui.components;

/**
 * Pie spinner variant.
 */
public final class JSpinnerPie extends JSpinnerVariant<JSpinnerPie> {
    private JSpinnerPie() {
        super("pie");
    }

    public static JSpinnerPie create() {
        return new JSpinnerPie();
    }
}
