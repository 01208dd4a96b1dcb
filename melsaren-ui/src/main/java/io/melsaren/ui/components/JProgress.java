/*
 * Renders a progressbar div that is determinate when a non-negative value is set and indeterminate
 * otherwise. The factories differ only in whether they set value. After that, max, color and
 * striped decide the fill width, the color modifier class and the stripe class.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Linear progress bar, determinate or indeterminate. */
public final class JProgress implements JvComponent {
    /**
     * A negative value marks the bar indeterminate. Both create and indeterminate leave it at -1.
     */
    private double value = -1;   // negative = indeterminate
    private double max = 100;
    private String color = "primary";
    private boolean striped = false;

    private JProgress() {
    }

    public static JProgress create() {
        return new JProgress();
    }

    public static JProgress indeterminate() {
        return new JProgress();
    }

    public static JProgress value(double pct) {
        var p = new JProgress();
        p.value = pct;
        return p;
    }

    public JProgress max(double m) {
        this.max = m;
        return this;
    }

    public JProgress color(String c) {
        this.color = c;
        return this;
    }

    public JProgress striped(boolean s) {
        this.striped = s;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        boolean indeterminate = value < 0;
        var track = RenderNode.element("div")
                .css("j-progress").css("j-progress--" + color)
                .attr("role", "progressbar");
        if (!indeterminate) {
            // The value becomes a percentage of max, clamped to 0..100. Value 30 with max 60 gives
            // 50.0, and value 150 with max 100 gives 100.
            double pct = Math.min(100, Math.max(0, (value / max) * 100));
            // aria-valuenow gets the percentage truncated to an int, so 66.7 reports 66, while the
            // width style keeps the full double, as in "width:66.7%".
            track.attr("aria-valuenow", String.valueOf((int) pct))
                    .attr("aria-valuemin", "0").attr("aria-valuemax", "100");
            var fill = RenderNode.element("div")
                    .css("j-progress__fill")
                    .attr("style", "width:" + pct + "%");
            // The striped class goes on the fill, so it has an effect only in this determinate
            // branch.
            if (striped) fill.css("j-progress__fill--striped");
            track.child(fill);
        } else {
            // An indeterminate bar gets no aria-value attributes and no fill child, only this
            // modifier class.
            track.css("j-progress--indeterminate");
        }
        return track;
    }
}
