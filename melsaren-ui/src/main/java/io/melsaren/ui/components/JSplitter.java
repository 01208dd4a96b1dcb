/*
 * Renders a two-pane split area as a root div holding a before pane, a focusable separator and an
 * after pane. Each pane wraps a named slot. The fluent setters only store values, and renderNode
 * turns them into initial pane sizes and root data attributes.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * Zweigeteilte Split-Area (Splitter) mit Trenner zwischen den Slots
 * {@code before} und {@code after}; die Aufteilung wird in Prozent der
 * entsprechenden Dimension angegeben:
 *
 * <pre>{@code
 * JSplitter.create()
 *     .horizontal(true)
 *     .before(30).limits(10, 60);
 * }</pre>
 */
public final class JSplitter implements JvComponent {

    private boolean horizontal = true;
    /**
     * Initial share of the before pane in percent. The after pane gets 100 minus this value.
     */
    private double before = 50;
    private double limitMin = 10;
    /**
     * Limits are not applied in this class. renderNode only writes them as data-limit-min and
     * data-limit-max, e.g. 10.0 and 90.0.
     */
    private double limitMax = 90;
    private int separatorSize = 4;

    private JSplitter() {
    }

    public static JSplitter create() {
        return new JSplitter();
    }

    public JSplitter horizontal(boolean h) {
        this.horizontal = h;
        return this;
    }

    public JSplitter before(double pct) {
        this.before = pct;
        return this;
    }

    public JSplitter limits(double min, double max) {
        this.limitMin = min;
        this.limitMax = max;
        return this;
    }

    public JSplitter separatorSize(int px) {
        this.separatorSize = px;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        String dir = horizontal ? "horizontal" : "vertical";
        // Panes are sized along height in horizontal mode and along width in vertical mode. The
        // separator uses the same dimension for its thickness.
        String dim = horizontal ? "height" : "width";
        var root = RenderNode.element("div")
                .css("j-splitter j-splitter--" + dir)
                .attr("data-jv-component", "splitter")
                .attr("data-limit-min", String.valueOf(limitMin))
                .attr("data-limit-max", String.valueOf(limitMax));
        var before_ = RenderNode.element("div")
                .css("j-splitter__before")
                .attr("style", dim + ":" + before + "%")
                .child(RenderNode.element("slot").attr("name", "before"));
        // The separator can take keyboard focus through tabindex 0, and its aria-orientation
        // follows the same flag.
        var separator = RenderNode.element("div")
                .css("j-splitter__separator")
                .attr("role", "separator")
                .attr("aria-orientation", horizontal ? "horizontal" : "vertical")
                .attr("style", (horizontal ? "height" : "width") + ":" + separatorSize + "px")
                .attr("tabindex", "0");
        // Example: before(30) yields height:30.0% and height:70.0%, since a double prints with a
        // decimal point.
        var after_ = RenderNode.element("div")
                .css("j-splitter__after")
                .attr("style", dim + ":" + (100 - before) + "%")
                .child(RenderNode.element("slot").attr("name", "after"));
        return root.child(before_).child(separator).child(after_);
    }
}
