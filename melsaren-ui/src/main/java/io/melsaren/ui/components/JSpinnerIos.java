/*
 * Ios spinner: create() passes "ios" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Ios spinner variant.
 */
public final class JSpinnerIos extends JSpinnerVariant<JSpinnerIos> {
    private JSpinnerIos() {
        super("ios");
    }

    public static JSpinnerIos create() {
        return new JSpinnerIos();
    }
}
