package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The card actions footer renderer. */
public final class JCardActions implements JvComponent {
    public enum Align {
        LEFT,
        CENTER,
        RIGHT,
        BETWEEN,
        AROUND,
        EVENLY,
        STRETCH
    }

    private Align align = Align.LEFT;
    private boolean vertical = false;
    private final List<RenderNode> children = new ArrayList<>();

    private JCardActions() {}

    /** Creates horizontal card actions. */
    public static JCardActions create() {
        return new JCardActions();
    }

    /** Creates vertical card actions. */
    public static JCardActions vertical() {
        JCardActions actions = new JCardActions();
        actions.vertical = true;
        return actions;
    }

    /** Sets the alignment of actions. */
    public JCardActions align(String value) {
        try {
            // Names match case-insensitively, for example "between" selects BETWEEN. An unknown
            // name keeps the current alignment, and a null value throws NullPointerException.
            this.align = Align.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // Keep the current alignment on invalid input.
        }
        return this;
    }

    /** Sets the alignment of actions. */
    public JCardActions align(Align value) {
        this.align = value;
        return this;
    }

    /** Switches between horizontal and vertical layout. */
    public JCardActions vertical(boolean vertical) {
        this.vertical = vertical;
        return this;
    }

    /** Adds an action component (typically a button). */
    public JCardActions child(JvComponent c) {
        // The action is rendered immediately, so later changes to the component are not reflected.
        children.add(c.renderNode());
        return this;
    }

    /** Adds a raw render node child. */
    public JCardActions child(RenderNode c) {
        children.add(c);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        String justify =
                switch (align) {
                    case CENTER -> "justify-center";
                    case RIGHT -> "justify-end";
                    case BETWEEN -> "justify-between";
                    case AROUND -> "justify-around";
                    case EVENLY -> "justify-evenly";
                    case STRETCH -> "justify-stretch";
                    // LEFT has no case of its own and reaches justify-start through this default.
                    default -> "justify-start";
                };

        RenderNode el = RenderNode.element("div")
                .css("j-card__actions")
                .css(justify)
                .css(vertical ? "j-card__actions--vert column" : "j-card__actions--horiz row");

        for (RenderNode child : children) {
            el.child(child);
        }
        return el;
    }
}
