/*
 * Renders a horizontal progress bar as a track div with a fill div sized by percentage. With a
 * negative value it renders an indeterminate bar with no fill instead.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JLinearProgress implements JvComponent {
    /**
     * Negative means indeterminate; the default of -1 keeps create() indeterminate until a value
     * is set.
     */
    private double value = -1;
    private double max = 100.0;
    private String color = "primary";
    private boolean striped = false;

    private JLinearProgress() {}

    public static JLinearProgress create() {
        return new JLinearProgress();
    }

    /**
     * Named differently from valueOf because a static method and an instance method cannot share
     * the same signature.
     */
    public static JLinearProgress value(double value) {
        return new JLinearProgress().valueOf(value);
    }

    public JLinearProgress valueOf(double value) {
        this.value = value;
        return this;
    }

    public JLinearProgress max(double max) {
        this.max = max;
        return this;
    }

    public JLinearProgress color(String color) {
        this.color = color;
        return this;
    }

    public JLinearProgress striped(boolean striped) {
        this.striped = striped;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        boolean indeterminate = this.value < 0;
        var track = RenderNode.element("div")
                .css("j-progress")
                .css("j-linear-progress")
                .css("j-progress--" + this.color)
                .attr("role", "progressbar");
        // Returns early, so no ARIA value attributes and no fill child are added.
        if (indeterminate) {
            return track.css("j-progress--indeterminate");
        }
        // Clamped to 0..100. For example, value 45 with max 60 gives 75.0, shown as aria-valuenow
        // "75" (the cast truncates) and width:75.0%.
        double pct = Math.min(100, Math.max(0, this.value / this.max * 100));
        track.attr("aria-valuenow", String.valueOf((int) pct))
                .attr("aria-valuemin", "0")
                .attr("aria-valuemax", "100");
        var fill = RenderNode.element("div")
                .css("j-progress__fill")
                .attr("style", "width:" + pct + "%");
        if (this.striped) fill.css("j-progress__fill--striped");
        return track.child(fill);
    }
}
