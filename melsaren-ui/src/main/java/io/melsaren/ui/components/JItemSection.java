/*
 * Builds one column of a list item, either the main content area or a side area, and renders it as
 * a div holding the added children. The factories pick the kind, the boolean setters adjust it
 * afterwards, and renderNode turns the flags into classes.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JItemSection implements JvComponent {
    private boolean avatar = false;
    private boolean thumbnail = false;
    private boolean side = false;
    private boolean top = false;
    private boolean noWrap = false;
    /**
     * Children are stored as already rendered nodes, so a component passed to child is rendered at
     * the moment it is added, not when the section renders.
     */
    private final List<RenderNode> children = new ArrayList<>();

    private JItemSection() {}

    public static JItemSection main() {
        return new JItemSection();
    }

    public static JItemSection avatar() {
        var s = new JItemSection();
        s.avatar = true;
        return s;
    }

    public static JItemSection thumbnail() {
        var s = new JItemSection();
        s.thumbnail = true;
        return s;
    }

    public static JItemSection side() {
        var s = new JItemSection();
        s.side = true;
        return s;
    }

    public JItemSection top(boolean t) {
        this.top = t;
        return this;
    }

    public JItemSection top() {
        return top(true);
    }

    public JItemSection noWrap(boolean nw) {
        this.noWrap = nw;
        return this;
    }

    public JItemSection noWrap() {
        return noWrap(true);
    }

    public JItemSection avatar(boolean a) {
        this.avatar = a;
        return this;
    }

    public JItemSection thumbnail(boolean t) {
        this.thumbnail = t;
        return this;
    }

    public JItemSection side(boolean s) {
        this.side = s;
        return this;
    }

    public JItemSection child(JvComponent c) {
        children.add(c.renderNode());
        return this;
    }

    public JItemSection child(RenderNode c) {
        children.add(c);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Any of the three side kinds makes the section a side section. main() sets none, so it
        // renders as main. An avatar section, for example, gets both the side class and the avatar
        // class.
        var isSide = avatar || side || thumbnail;
        var div = RenderNode.element("div")
                .css("j-item__section column")
                .css(isSide ? "j-item__section--side" : "j-item__section--main")
                .css(top ? "j-item__section--top justify-start" : "justify-center");
        if (avatar) div.css("j-item__section--avatar");
        if (thumbnail) div.css("j-item__section--thumbnail");
        if (noWrap) div.css("j-item__section--nowrap");
        for (RenderNode child : children) {
            div.child(child);
        }
        return div;
    }
}
