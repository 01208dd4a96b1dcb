/*
 * Facebook spinner: create() passes "facebook" to JSpinnerVariant, whose switch draws the dots
 * glyph.
 */
package io.melsaren.ui.components;

/**
 * Facebook spinner variant.
 */
public final class JSpinnerFacebook extends JSpinnerVariant<JSpinnerFacebook> {
    private JSpinnerFacebook() {
        super("facebook");
    }

    public static JSpinnerFacebook create() {
        return new JSpinnerFacebook();
    }
}
