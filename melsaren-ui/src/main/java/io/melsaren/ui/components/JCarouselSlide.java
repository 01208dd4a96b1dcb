/*
 * Builds one carousel slide as a div: a factory picks an image slide or an empty one, chained
 * setters fill in caption and color, and renderNode turns those fields into markup. Empty strings
 * mean unset, so the color modifier class, the image and the caption are each emitted only when
 * their field is non-empty, while a slot element always comes last.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * A carousel slide.
 *
 * <pre>{@code
 * JCarouselSlide.image("/a.png").caption("First").color("primary");
 * JCarouselSlide.blank();
 * }</pre>
 */
public final class JCarouselSlide implements JvComponent {

    /**
     * Left empty by blank(), which makes renderNode skip the img element entirely.
     */
    private String imgSrc = "";
    private String caption = "";
    private String color = "";

    private JCarouselSlide() { }

    /** A carousel slide rendering an image. */
    public static JCarouselSlide image(String imgSrc) {
        JCarouselSlide s = new JCarouselSlide();
        s.imgSrc = imgSrc;
        return s;
    }

    /** A carousel slide for custom content. */
    public static JCarouselSlide blank() {
        return new JCarouselSlide();
    }

    /** The slide caption text. */
    public JCarouselSlide caption(String text) {
        this.caption = text;
        return this;
    }

    /** The color token applied to the slide. */
    public JCarouselSlide color(String token) {
        this.color = token;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode slide = RenderNode.element("div").css("j-carousel-slide");
        if (!color.isEmpty()) {
            slide.css("j-carousel-slide--" + color);
        }
        // The caption is reused as the image alt text, so an uncaptioned image gets an empty alt.
        if (!imgSrc.isEmpty()) {
            slide.child(RenderNode.element("img")
                    .css("j-carousel-slide__img")
                    .attr("src", imgSrc)
                    .attr("alt", caption)
                    .attr("loading", "lazy"));
        }
        if (!caption.isEmpty()) {
            slide.child(RenderNode.element("div")
                    .css("j-carousel-slide__caption").textChild(caption));
        }
        slide.child(RenderNode.element("slot")); // host custom content
        return slide;
    }
}
