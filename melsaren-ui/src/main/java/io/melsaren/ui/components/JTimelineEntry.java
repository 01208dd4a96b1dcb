/*
 * Renders one timeline list item: a coloured dot that may hold an icon glyph, followed by a
 * content block with a title and an optional subtitle and body.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JTimelineEntry implements JvComponent {

    private String title = "";
    private String subtitle = "";
    private String body = "";
    private String icon = "";
    private String color = "primary";
    private String side = "right";

    private JTimelineEntry() {
    }

    public static JTimelineEntry create(String title) {
        var e = new JTimelineEntry();
        e.title = title;
        return e;
    }

    public JTimelineEntry subtitle(String s) {
        subtitle = s;
        return this;
    }

    public JTimelineEntry body(String b) {
        body = b;
        return this;
    }

    public JTimelineEntry icon(String i) {
        icon = i;
        return this;
    }

    public JTimelineEntry color(String c) {
        color = c;
        return this;
    }

    public JTimelineEntry side(String s) {
        side = s;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Side and color are joined straight into modifier class names and are not checked against
        // any list. For example, side("left") gives j-timeline-entry--left and color("red") gives
        // j-timeline-entry__dot--red.
        var li = RenderNode.element("li").css("j-timeline-entry j-timeline-entry--" + side);
        var dot = RenderNode.element("div").css("j-timeline-entry__dot j-timeline-entry__dot--" + color);
        // The icon text is a Material Symbols ligature name, shown inside the dot.
        if (!icon.isEmpty()) {
            dot.child(RenderNode.element("span").css("material-symbols-rounded").textChild(icon));
        }
        li.child(dot);
        var content = RenderNode.element("div").css("j-timeline-entry__content");
        // The title div is always added, even for an empty title, while an empty subtitle or body
        // is dropped.
        content.child(RenderNode.element("div").css("j-timeline-entry__title").textChild(title));
        if (!subtitle.isEmpty()) {
            content.child(RenderNode.element("div").css("j-timeline-entry__subtitle").textChild(subtitle));
        }
        if (!body.isEmpty()) {
            content.child(RenderNode.element("div").css("j-timeline-entry__body").textChild(body));
        }
        return li.child(content);
    }
}
