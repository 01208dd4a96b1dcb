/*
 * Clock spinner: create() passes "clock" to JSpinnerVariant, whose switch draws a face and hands.
 */
package io.melsaren.ui.components;

/**
 * Clock spinner variant.
 */
public final class JSpinnerClock extends JSpinnerVariant<JSpinnerClock> {
    private JSpinnerClock() {
        super("clock");
    }

    public static JSpinnerClock create() {
        return new JSpinnerClock();
    }
}
