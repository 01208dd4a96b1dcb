/*
 * Audio spinner: create() passes "audio" to JSpinnerVariant, whose switch draws it with bars.
 */
package io.melsaren.ui.components;

/**
 * Audio spinner variant.
 */
public final class JSpinnerAudio extends JSpinnerVariant<JSpinnerAudio> {
    private JSpinnerAudio() {
        super("audio");
    }

    public static JSpinnerAudio create() {
        return new JSpinnerAudio();
    }
}
