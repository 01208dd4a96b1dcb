/*
 * Grid spinner: create() passes "grid" to JSpinnerVariant, whose switch draws the dots glyph.
 */
package io.melsaren.ui.components;

/**
 * Grid spinner variant.
 */
public final class JSpinnerGrid extends JSpinnerVariant<JSpinnerGrid> {
    private JSpinnerGrid() {
        super("grid");
    }

    public static JSpinnerGrid create() {
        return new JSpinnerGrid();
    }
}
