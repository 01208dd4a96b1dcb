/*
 * Ball spinner: create() passes "ball" to JSpinnerVariant, whose switch draws it with dots.
 */
package io.melsaren.ui.components;

/**
 * Ball spinner variant.
 */
public final class JSpinnerBall extends JSpinnerVariant<JSpinnerBall> {
    private JSpinnerBall() {
        super("ball");
    }

    public static JSpinnerBall create() {
        return new JSpinnerBall();
    }
}
