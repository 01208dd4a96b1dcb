/*
 * Box spinner: create() passes "box" to JSpinnerVariant, whose switch draws an outlined square.
 */
package io.melsaren.ui.components;

/**
 * Box spinner variant.
 */
public final class JSpinnerBox extends JSpinnerVariant<JSpinnerBox> {
    private JSpinnerBox() {
        super("box");
    }

    public static JSpinnerBox create() {
        return new JSpinnerBox();
    }
}
