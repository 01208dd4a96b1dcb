/*
 * Tail spinner: create() passes "tail" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Tail spinner variant.
 */
public final class JSpinnerTail extends JSpinnerVariant<JSpinnerTail> {
    private JSpinnerTail() {
        super("tail");
    }

    public static JSpinnerTail create() {
        return new JSpinnerTail();
    }
}
