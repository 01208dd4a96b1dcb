/*
 * Rings spinner: create() passes "rings" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Rings spinner variant.
 */
public final class JSpinnerRings extends JSpinnerVariant<JSpinnerRings> {
    private JSpinnerRings() {
        super("rings");
    }

    public static JSpinnerRings create() {
        return new JSpinnerRings();
    }
}
