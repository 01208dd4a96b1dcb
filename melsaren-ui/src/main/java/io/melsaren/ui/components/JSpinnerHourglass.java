/*
 * Hourglass spinner: create() passes "hourglass" to JSpinnerVariant, whose switch draws an
 * hourglass outline.
 */
package io.melsaren.ui.components;

/**
 * Hourglass spinner variant.
 */
public final class JSpinnerHourglass extends JSpinnerVariant<JSpinnerHourglass> {
    private JSpinnerHourglass() {
        super("hourglass");
    }

    public static JSpinnerHourglass create() {
        return new JSpinnerHourglass();
    }
}
