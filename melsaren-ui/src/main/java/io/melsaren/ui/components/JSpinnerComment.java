/*
 * Comment spinner: create() passes "comment" to JSpinnerVariant, whose switch draws a bubble with
 * dots.
 */
package io.melsaren.ui.components;

/**
 * Comment spinner variant.
 */
public final class JSpinnerComment extends JSpinnerVariant<JSpinnerComment> {
    private JSpinnerComment() {
        super("comment");
    }

    public static JSpinnerComment create() {
        return new JSpinnerComment();
    }
}
