/*
 * Orbit spinner: create() passes "orbit" to JSpinnerVariant, whose switch draws the dashed ring.
 */
package io.melsaren.ui.components;

/**
 * Orbit spinner variant.
 */
public final class JSpinnerOrbit extends JSpinnerVariant<JSpinnerOrbit> {
    private JSpinnerOrbit() {
        super("orbit");
    }

    public static JSpinnerOrbit create() {
        return new JSpinnerOrbit();
    }
}
