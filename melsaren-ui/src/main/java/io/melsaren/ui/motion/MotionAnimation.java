/*
 * Maps each animation constant to a camelCase CSS class name and a MotionAnimationCategory. Static
 * helpers list every constant, filter them by category, or resolve a constant from a class string.
 * cssClass() gives the bare name, while animatedClass() gives a two-class string for applying the
 * animation. There is no mutable state. Every list comes back unmodifiable and in declaration
 * order, so the order of the constants below is the order callers see.
 */
package io.melsaren.ui.motion;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Constants are grouped GENERAL, then IN, then OUT. A new constant appears in all() and
 * byCategory() at the position where it is declared, not sorted by name.
 */
public enum MotionAnimation {
    BOUNCE("bounce", MotionAnimationCategory.GENERAL),
    FLASH("flash", MotionAnimationCategory.GENERAL),
    FLIP("flip", MotionAnimationCategory.GENERAL),
    HEAD_SHAKE("headShake", MotionAnimationCategory.GENERAL),
    HEART_BEAT("heartBeat", MotionAnimationCategory.GENERAL),
    HINGE("hinge", MotionAnimationCategory.GENERAL),
    JELLO("jello", MotionAnimationCategory.GENERAL),
    PULSE("pulse", MotionAnimationCategory.GENERAL),
    RUBBER_BAND("rubberBand", MotionAnimationCategory.GENERAL),
    SHAKE("shake", MotionAnimationCategory.GENERAL),
    SHAKE_X("shakeX", MotionAnimationCategory.GENERAL),
    SHAKE_Y("shakeY", MotionAnimationCategory.GENERAL),
    SWING("swing", MotionAnimationCategory.GENERAL),
    TADA("tada", MotionAnimationCategory.GENERAL),
    WOBBLE("wobble", MotionAnimationCategory.GENERAL),
    BACK_IN_DOWN("backInDown", MotionAnimationCategory.IN),
    BACK_IN_LEFT("backInLeft", MotionAnimationCategory.IN),
    BACK_IN_RIGHT("backInRight", MotionAnimationCategory.IN),
    BACK_IN_UP("backInUp", MotionAnimationCategory.IN),
    BOUNCE_IN("bounceIn", MotionAnimationCategory.IN),
    BOUNCE_IN_DOWN("bounceInDown", MotionAnimationCategory.IN),
    BOUNCE_IN_LEFT("bounceInLeft", MotionAnimationCategory.IN),
    BOUNCE_IN_RIGHT("bounceInRight", MotionAnimationCategory.IN),
    BOUNCE_IN_UP("bounceInUp", MotionAnimationCategory.IN),
    FADE_IN("fadeIn", MotionAnimationCategory.IN),
    FADE_IN_BOTTOM_LEFT("fadeInBottomLeft", MotionAnimationCategory.IN),
    FADE_IN_BOTTOM_RIGHT("fadeInBottomRight", MotionAnimationCategory.IN),
    FADE_IN_DOWN("fadeInDown", MotionAnimationCategory.IN),
    FADE_IN_DOWN_BIG("fadeInDownBig", MotionAnimationCategory.IN),
    FADE_IN_LEFT("fadeInLeft", MotionAnimationCategory.IN),
    FADE_IN_LEFT_BIG("fadeInLeftBig", MotionAnimationCategory.IN),
    FADE_IN_RIGHT("fadeInRight", MotionAnimationCategory.IN),
    FADE_IN_RIGHT_BIG("fadeInRightBig", MotionAnimationCategory.IN),
    FADE_IN_TOP_LEFT("fadeInTopLeft", MotionAnimationCategory.IN),
    FADE_IN_TOP_RIGHT("fadeInTopRight", MotionAnimationCategory.IN),
    FADE_IN_UP("fadeInUp", MotionAnimationCategory.IN),
    FADE_IN_UP_BIG("fadeInUpBig", MotionAnimationCategory.IN),
    FLIP_IN_X("flipInX", MotionAnimationCategory.IN),
    FLIP_IN_Y("flipInY", MotionAnimationCategory.IN),
    JACK_IN_THE_BOX("jackInTheBox", MotionAnimationCategory.IN),
    LIGHT_SPEED_IN("lightSpeedIn", MotionAnimationCategory.IN),
    LIGHT_SPEED_IN_LEFT("lightSpeedInLeft", MotionAnimationCategory.IN),
    LIGHT_SPEED_IN_RIGHT("lightSpeedInRight", MotionAnimationCategory.IN),
    ROLL_IN("rollIn", MotionAnimationCategory.IN),
    ROTATE_IN("rotateIn", MotionAnimationCategory.IN),
    ROTATE_IN_DOWN_LEFT("rotateInDownLeft", MotionAnimationCategory.IN),
    ROTATE_IN_DOWN_RIGHT("rotateInDownRight", MotionAnimationCategory.IN),
    ROTATE_IN_UP_LEFT("rotateInUpLeft", MotionAnimationCategory.IN),
    ROTATE_IN_UP_RIGHT("rotateInUpRight", MotionAnimationCategory.IN),
    SLIDE_IN_DOWN("slideInDown", MotionAnimationCategory.IN),
    SLIDE_IN_LEFT("slideInLeft", MotionAnimationCategory.IN),
    SLIDE_IN_RIGHT("slideInRight", MotionAnimationCategory.IN),
    SLIDE_IN_UP("slideInUp", MotionAnimationCategory.IN),
    ZOOM_IN("zoomIn", MotionAnimationCategory.IN),
    ZOOM_IN_DOWN("zoomInDown", MotionAnimationCategory.IN),
    ZOOM_IN_LEFT("zoomInLeft", MotionAnimationCategory.IN),
    ZOOM_IN_RIGHT("zoomInRight", MotionAnimationCategory.IN),
    ZOOM_IN_UP("zoomInUp", MotionAnimationCategory.IN),
    BACK_OUT_DOWN("backOutDown", MotionAnimationCategory.OUT),
    BACK_OUT_LEFT("backOutLeft", MotionAnimationCategory.OUT),
    BACK_OUT_RIGHT("backOutRight", MotionAnimationCategory.OUT),
    BACK_OUT_UP("backOutUp", MotionAnimationCategory.OUT),
    BOUNCE_OUT("bounceOut", MotionAnimationCategory.OUT),
    BOUNCE_OUT_DOWN("bounceOutDown", MotionAnimationCategory.OUT),
    BOUNCE_OUT_LEFT("bounceOutLeft", MotionAnimationCategory.OUT),
    BOUNCE_OUT_RIGHT("bounceOutRight", MotionAnimationCategory.OUT),
    BOUNCE_OUT_UP("bounceOutUp", MotionAnimationCategory.OUT),
    FADE_OUT("fadeOut", MotionAnimationCategory.OUT),
    FADE_OUT_BOTTOM_LEFT("fadeOutBottomLeft", MotionAnimationCategory.OUT),
    FADE_OUT_BOTTOM_RIGHT("fadeOutBottomRight", MotionAnimationCategory.OUT),
    FADE_OUT_DOWN("fadeOutDown", MotionAnimationCategory.OUT),
    FADE_OUT_DOWN_BIG("fadeOutDownBig", MotionAnimationCategory.OUT),
    FADE_OUT_LEFT("fadeOutLeft", MotionAnimationCategory.OUT),
    FADE_OUT_LEFT_BIG("fadeOutLeftBig", MotionAnimationCategory.OUT),
    FADE_OUT_RIGHT("fadeOutRight", MotionAnimationCategory.OUT),
    FADE_OUT_RIGHT_BIG("fadeOutRightBig", MotionAnimationCategory.OUT),
    FADE_OUT_TOP_LEFT("fadeOutTopLeft", MotionAnimationCategory.OUT),
    FADE_OUT_TOP_RIGHT("fadeOutTopRight", MotionAnimationCategory.OUT),
    FADE_OUT_UP("fadeOutUp", MotionAnimationCategory.OUT),
    FADE_OUT_UP_BIG("fadeOutUpBig", MotionAnimationCategory.OUT),
    FLIP_OUT_X("flipOutX", MotionAnimationCategory.OUT),
    FLIP_OUT_Y("flipOutY", MotionAnimationCategory.OUT),
    LIGHT_SPEED_OUT("lightSpeedOut", MotionAnimationCategory.OUT),
    LIGHT_SPEED_OUT_LEFT("lightSpeedOutLeft", MotionAnimationCategory.OUT),
    LIGHT_SPEED_OUT_RIGHT("lightSpeedOutRight", MotionAnimationCategory.OUT),
    ROLL_OUT("rollOut", MotionAnimationCategory.OUT),
    ROTATE_OUT("rotateOut", MotionAnimationCategory.OUT),
    ROTATE_OUT_DOWN_LEFT("rotateOutDownLeft", MotionAnimationCategory.OUT),
    ROTATE_OUT_DOWN_RIGHT("rotateOutDownRight", MotionAnimationCategory.OUT),
    ROTATE_OUT_UP_LEFT("rotateOutUpLeft", MotionAnimationCategory.OUT),
    ROTATE_OUT_UP_RIGHT("rotateOutUpRight", MotionAnimationCategory.OUT),
    SLIDE_OUT_DOWN("slideOutDown", MotionAnimationCategory.OUT),
    SLIDE_OUT_LEFT("slideOutLeft", MotionAnimationCategory.OUT),
    SLIDE_OUT_RIGHT("slideOutRight", MotionAnimationCategory.OUT),
    SLIDE_OUT_UP("slideOutUp", MotionAnimationCategory.OUT),
    ZOOM_OUT("zoomOut", MotionAnimationCategory.OUT),
    ZOOM_OUT_DOWN("zoomOutDown", MotionAnimationCategory.OUT),
    ZOOM_OUT_LEFT("zoomOutLeft", MotionAnimationCategory.OUT),
    ZOOM_OUT_RIGHT("zoomOutRight", MotionAnimationCategory.OUT),
    ZOOM_OUT_UP("zoomOutUp", MotionAnimationCategory.OUT);

    /**
     * Stored in camelCase but compared case-insensitively by fromCssClass, so a new value that
     * differs from an existing one only in letter case could never be found by lookup.
     */
    private final String cssClass;
    private final MotionAnimationCategory category;

    MotionAnimation(String cssClass, MotionAnimationCategory category) {
        this.cssClass = cssClass;
        this.category = category;
    }

    public String cssClass() {
        return cssClass;
    }

    /**
     * Builds two space-separated classes rather than one name; for example FADE_IN gives "animated
     * fadeIn". Passing this string back to fromCssClass yields empty, because the whole string is
     * compared.
     */
    public String animatedClass() {
        return "animated " + cssClass;
    }

    public MotionAnimationCategory category() {
        return category;
    }

    /**
     * values() returns a fresh array on each call, and List.of wraps it as an unmodifiable list,
     * so callers cannot reorder or change the shared constant set.
     */
    public static List<MotionAnimation> all() {
        return List.of(values());
    }

    /**
     * Compares categories by identity, which is exact for enum constants. Every constant is built
     * with a non-null category, so passing null returns an empty list rather than failing.
     * Stream.toList yields an unmodifiable list in declaration order; for example, IN gives
     * BACK_IN_DOWN first and ZOOM_IN_UP last.
     */
    public static List<MotionAnimation> byCategory(MotionAnimationCategory category) {
        return Arrays.stream(values())
                .filter(animation -> animation.category == category)
                .toList();
    }

    /**
     * Null, empty or whitespace-only input returns empty before any normalizing, so the trim and
     * lowercase below never see null.
     */
    public static Optional<MotionAnimation> fromCssClass(String cssClass) {
        if (cssClass == null || cssClass.isBlank()) {
            return Optional.empty();
        }

        // Trimming and lowercasing with Locale.ROOT keep the match independent of the default
        // locale; for example, " FadeIn " becomes "fadein" and matches FADE_IN. Under some locales
        // the "i" in names such as "hinge" could otherwise lowercase differently.
        String normalized = cssClass.trim().toLowerCase(Locale.ROOT);

        // Does a linear scan that lowercases each constant's class on every call. findFirst means
        // that if two names ever matched, the earlier one in declaration order would win. An
        // unknown name such as "spin" gives Optional.empty rather than an exception.
        return Arrays.stream(values())
                .filter(animation -> animation.cssClass.toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }
}
