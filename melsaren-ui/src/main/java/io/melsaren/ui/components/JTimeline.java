/*
 * Renders an unordered list of timeline entries in the order they were added, with an optional
 * dense modifier class on the list.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JTimeline implements JvComponent {

    private final List<JTimelineEntry> entries = new ArrayList<>();
    private boolean dense = false;

    private JTimeline() {
    }

    public static JTimeline create() {
        return new JTimeline();
    }

    /**
     * Entries are kept as components and rendered only when the timeline renders, so later changes
     * to an entry still show.
     */
    public JTimeline entry(JTimelineEntry e) {
        entries.add(e);
        return this;
    }

    public JTimeline dense(boolean d) {
        dense = d;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var ul = RenderNode.element("ul").css("j-timeline");
        if (dense)
            ul.css("j-timeline--dense");
        for (var e : entries)
            ul.child(e.renderNode());
        return ul;
    }
}
