package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** The card component container. */
public final class JCard implements JvComponent {
    private final List<RenderNode> children = new ArrayList<>();
    private int elevation = 1;

    private String tag = "div";
    private boolean flat = false;
    private boolean bordered = false;
    private boolean square = false;
    private boolean dark = false;

    private JCard() {}

    /** Creates a card. */
    public static JCard create() {
        return new JCard();
    }

    /** Sets the elevation level. */
    public JCard elevation(int elevation) {
        this.elevation = elevation;
        return this;
    }

    /** Marks the card as flat. */
    public JCard flat() {
        return flat(true);
    }

    /** Marks the card as flat. */
    public JCard flat(boolean flat) {
        this.flat = flat;
        if (flat) {
            // flat(true) forces elevation to 0, but flat(false) does not restore the old value.
            // Calling elevation after flat overrides the forced 0.
            this.elevation = 0;
        }
        return this;
    }

    /** Adds a visible border to the card. */
    public JCard bordered() {
        return bordered(true);
    }

    /** Adds a visible border to the card. */
    public JCard bordered(boolean bordered) {
        this.bordered = bordered;
        return this;
    }

    /** Removes rounded corners from the card. */
    public JCard square() {
        return square(true);
    }

    /** Removes rounded corners from the card. */
    public JCard square(boolean square) {
        this.square = square;
        return this;
    }

    /** Marks the card as dark-themed. */
    public JCard dark() {
        return dark(true);
    }

    /** Marks the card as dark-themed. */
    public JCard dark(boolean dark) {
        this.dark = dark;
        return this;
    }

    /** Sets the HTML tag; an empty tag renders as a section. */
    public JCard tag(String tag) {
        this.tag = tag;
        return this;
    }

    /** Adds a child component. */
    public JCard child(JvComponent child) {
        // The child is rendered when added, so later setter calls on that component do not change
        // the stored node.
        children.add(child.renderNode());
        return this;
    }

    /** Adds a raw render node child. */
    public JCard child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // A tag without text renders as section. The elevation is not range-checked, so 3 becomes
        // the class "elevation-3".
        RenderNode card =
                RenderNode.element(JComponentSupport.hasText(tag) ? tag : "section").css("j-card").css("elevation-" + elevation);

        JComponentSupport.flag(card, "j-card", "flat", flat);
        JComponentSupport.flag(card, "j-card", "bordered", bordered);
        JComponentSupport.flag(card, "j-card", "square", square);
        JComponentSupport.flag(card, "j-card", "dark", dark);

        for (RenderNode child : children) {
            card.child(child);
        }
        return card;
    }
}
