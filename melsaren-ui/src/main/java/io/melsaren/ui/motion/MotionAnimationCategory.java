package io.melsaren.ui.motion;

/**
 * Category tag that each MotionAnimation carries and that byCategory filters on.
 */
public enum MotionAnimationCategory {
    GENERAL,
    IN,
    OUT
}
