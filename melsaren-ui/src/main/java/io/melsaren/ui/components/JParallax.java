/*
 * Renders a fixed-height section with an oversized background image layer and a content slot, and
 * passes the speed to client code through `data-speed`. The image layer is taller than the
 * section, by a factor taken from the speed, and the section clips the overflow with
 * `overflow:hidden`.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JParallax implements JvComponent {
    private String src = "";
    private int height = 300;
    /**
     * Also scales the media layer's height. The default 1.5 gives the factor 1.5 + 0.5 = 2.
     */
    private float speed = 1.5f;
    private String color = "";

    private JParallax() {
    }

    public static JParallax create(String src) {
        JParallax p = new JParallax();
        p.src = src;
        return p;
    }

    public JParallax height(int px) {
        this.height = px;
        return this;
    }

    public JParallax speed(float s) {
        this.speed = s;
        return this;
    }

    public JParallax color(String c) {
        this.color = c;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode section = RenderNode.element("section")
                .css("j-parallax")
                .attr("data-jv-component", "parallax")
                .attr("data-speed", String.valueOf(speed))
                .attr("style", "height:" + height + "px;overflow:hidden");
        // A non-empty color only adds a modifier class, for example `color("dark")` gives
        // "j-parallax--dark".
        if (!color.isEmpty()) section.css("j-parallax--" + color);

        // Without a source the section has no media layer and renders only the content slot.
        if (!src.isEmpty()) {
            // The height is `height * (speed + 0.5)` cast to `int`, so fractions are dropped. The
            // defaults give 300 * 2.0 = 600px, and `speed(1.2)` gives `(int) 510.0` = 510px.
            section.child(RenderNode.element("div")
                    .css("j-parallax__media")
                    .attr("style", "background-image:url('" + src + "');background-size:cover;background-position:center;height:" + (int) (height * (speed + 0.5)) + "px")
                    .attr("aria-hidden", "true"));
        }

        // The content slot is always appended after the media layer, so it comes later in document
        // order.
        section.child(RenderNode.element("div")
                .css("j-parallax__content")
                .child(RenderNode.element("slot")));

        return section;
    }
}
