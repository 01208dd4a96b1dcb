package io.melsaren.ui.motion;

/**
 * Pairs each timing preset with a CSS duration string and a CSS easing string. Both are returned
 * as raw text and never parsed into numeric values.
 */
public enum MotionToken {
    QUICK("120ms", "ease-out"),
    STANDARD("180ms", "ease-in-out"),
    EMPHASIZED("280ms", "cubic-bezier(0.2, 0, 0, 1)");

    private final String duration;
    private final String easing;

    MotionToken(String duration, String easing) {
        this.duration = duration;
        this.easing = easing;
    }

    public String duration() {
        return duration;
    }

    public String easing() {
        return easing;
    }
}
