/*
 * Bars spinner: create() passes "bars" to JSpinnerVariant, whose switch draws four bars.
 */
package io.melsaren.ui.components;

/**
 * Bars spinner variant.
 */
public final class JSpinnerBars extends JSpinnerVariant<JSpinnerBars> {
    private JSpinnerBars() {
        super("bars");
    }

    public static JSpinnerBars create() {
        return new JSpinnerBars();
    }
}
