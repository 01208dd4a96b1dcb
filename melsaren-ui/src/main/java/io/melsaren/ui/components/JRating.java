/*
 * Renders a rating as a group of Material Symbols star glyphs. Each of max positions shows a full,
 * half or empty star, compared against value. Readonly ratings are marked on the group, and their
 * stars lose the radio role and keyboard focus.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Star rating. */
public final class JRating implements JvComponent {
    private double value = 0;
    private int max = 5;
    private String color = "amber";
    private boolean readonly = false;
    /**
     * When halfStars is off, a fractional part never produces a half star, so 3.5 shows three full
     * stars.
     */
    private boolean halfStars = true;
    private String name = "";

    private JRating() {
    }

    public static JRating create() {
        return new JRating();
    }

    public static JRating of(double v) {
        var r = new JRating();
        r.value = v;
        return r;
    }

    public JRating max(int m) {
        this.max = m;
        return this;
    }

    public JRating value(double v) {
        this.value = v;
        return this;
    }

    public JRating color(String c) {
        this.color = c;
        return this;
    }

    public JRating readonly(boolean r) {
        this.readonly = r;
        return this;
    }

    public JRating halfStars(boolean h) {
        this.halfStars = h;
        return this;
    }

    public JRating name(String n) {
        this.name = n;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // The value prints as a double, so of(4) gives "Rating: 4.0 of 5".
        var wrap = RenderNode.element("div")
                .css("j-rating j-rating--" + color)
                .attr("role", "group")
                .attr("aria-label", "Rating: " + value + " of " + max);
        // data-name is emitted only for a non-empty name.
        if (!name.isEmpty()) wrap.attr("data-name", name);
        if (readonly) wrap.attr("data-readonly", "true").attr("aria-readonly", "true");

        // Stars are numbered from 1. Position i is full when value ≥ i, half when halfStars is on
        // and value ≥ i − 0.5, and empty otherwise. For value 3.5 and max 5, stars 1–3 are full,
        // star 4 is half and star 5 is empty.
        for (int i = 1; i <= max; i++) {
            String icon = (value >= i) ? "star"
                    : (halfStars && value >= i - 0.5) ? "star_half"
                    : "star_border";
            var star = RenderNode.element("span")
                    .css("j-rating__star material-symbols-rounded")
                    .attr("data-index", String.valueOf(i))
                    .textChild(icon);
            // Interactive stars get role radio and tabindex 0 so the keyboard can reach each one.
            // Readonly stars get neither.
            if (!readonly) star.attr("role", "radio").attr("tabindex", "0");
            wrap.child(star);
        }
        return wrap;
    }
}
