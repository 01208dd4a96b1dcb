/*
 * Static entry point giving the animation stylesheet resource path and the full list of
 * MotionAnimation constants.
 */
package io.melsaren.ui.motion;

import java.util.List;

public final class MelsarenMotion {
    public static final String ANIMATIONS_STYLESHEET_PATH = "/styles/melsaren-animations.css";

    private MelsarenMotion() {
    }

    public static List<MotionAnimation> animations() {
        return MotionAnimation.all();
    }
}
