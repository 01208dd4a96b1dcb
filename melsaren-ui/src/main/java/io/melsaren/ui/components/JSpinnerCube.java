/*
 * Cube spinner: create() passes "cube" to JSpinnerVariant, whose switch draws the box glyph.
 */
package io.melsaren.ui.components;

/**
 * Cube spinner variant.
 */
public final class JSpinnerCube extends JSpinnerVariant<JSpinnerCube> {
    private JSpinnerCube() {
        super("cube");
    }

    public static JSpinnerCube create() {
        return new JSpinnerCube();
    }
}
