/*
 * Radio spinner: create() passes "radio" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Radio spinner variant.
 */
public final class JSpinnerRadio extends JSpinnerVariant<JSpinnerRadio> {
    private JSpinnerRadio() {
        super("radio");
    }

    public static JSpinnerRadio create() {
        return new JSpinnerRadio();
    }
}
