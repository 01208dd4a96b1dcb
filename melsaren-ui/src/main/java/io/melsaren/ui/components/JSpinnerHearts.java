/*
 * Hearts spinner: create() passes "hearts" to JSpinnerVariant, whose switch draws a filled heart
 * path.
 */
package io.melsaren.ui.components;

/**
 * Hearts spinner variant.
 */
public final class JSpinnerHearts extends JSpinnerVariant<JSpinnerHearts> {
    private JSpinnerHearts() {
        super("hearts");
    }

    public static JSpinnerHearts create() {
        return new JSpinnerHearts();
    }
}
