/*
 * Renders a carousel as a track of slide nodes, plus optional previous and next arrow buttons and
 * a dot indicator. Looping, swipe, autoplay and the active index are written as data attributes
 * rather than acted on here. Setters store values without validation, and renderNode reads them on
 * each call, so slides added later appear in later renders.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** The carousel component. */
public final class JCarousel implements JvComponent {
    private final List<JCarouselSlide> slides = new ArrayList<>();
    /**
     * infinite and swipe are always emitted as "true" or "false" attributes. arrows only decides
     * whether the buttons are rendered.
     */
    private boolean arrows = true, infinite = true, swipe = true;
    /**
     * data-autoplay is written only when the value is positive, so a negative interval behaves
     * like zero.
     */
    private int autoplay = 0; // ms, 0 = no autoplay
    private boolean thumbnails = false;
    /**
     * Not range-checked. An index outside the slide range is still written to data-active, but no
     * dot gets the active class.
     */
    private int active = 0;

    private JCarousel() {}

    /** Creates a carousel. */
    public static JCarousel create() {
        return new JCarousel();
    }

    /** Adds a slide. */
    public JCarousel slide(JCarouselSlide slide) {
        slides.add(slide);
        return this;
    }

    /** Shows navigation arrows. */
    public JCarousel arrows(boolean a) {
        this.arrows = a;
        return this;
    }

    /** Enables infinite looping. */
    public JCarousel infinite(boolean i) {
        this.infinite = i;
        return this;
    }

    /** Enables swipe gestures. */
    public JCarousel swipe(boolean s) {
        this.swipe = s;
        return this;
    }

    /** Enables autoplay with the given interval in milliseconds. */
    public JCarousel autoplay(int ms) {
        this.autoplay = ms;
        return this;
    }

    /** Stores the thumbnails option; it is not used when rendering. */
    public JCarousel thumbnails(boolean t) {
        this.thumbnails = t;
        return this;
    }

    /** Sets the active slide index (0-based). */
    public JCarousel active(int idx) {
        this.active = idx;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode root = RenderNode.element("div")
                .css("j-carousel")
                .attr("data-jv-component", "carousel")
                .attr("data-infinite", String.valueOf(infinite))
                .attr("data-swipe", String.valueOf(swipe))
                .attr("data-active", String.valueOf(active));
        if (autoplay > 0) root.attr("data-autoplay", String.valueOf(autoplay));

        RenderNode track = RenderNode.element("div").css("j-carousel__track");
        for (JCarouselSlide s : slides) {
            track.child(s.renderNode());
        }
        root.child(track);

        // Arrows need at least two slides, so a single-slide carousel gets no buttons even when
        // arrows is true.
        if (arrows && slides.size() > 1) {
            root.child(RenderNode.element("button")
                    .css("j-carousel__arrow j-carousel__arrow--prev")
                    .attr("type", "button")
                    .attr("aria-label", "Previous")
                    .textChild("\u2039"));
            root.child(RenderNode.element("button")
                    .css("j-carousel__arrow j-carousel__arrow--next")
                    .attr("type", "button")
                    .attr("aria-label", "Next")
                    .textChild("\u203A"));
        }

        // There is one dot per slide, hidden from assistive technology. Like the arrows, the dots
        // are omitted for zero or one slide.
        if (slides.size() > 1) {
            RenderNode dots =
                    RenderNode.element("div").css("j-carousel__dots").attr("aria-hidden", "true");
            for (int i = 0; i < slides.size(); i++) {
                RenderNode dot = RenderNode.element("span").css("j-carousel__dot");
                if (i == active) dot.css("j-carousel__dot--active");
                dots.child(dot);
            }
            root.child(dots);
        }

        return root;
    }
}
