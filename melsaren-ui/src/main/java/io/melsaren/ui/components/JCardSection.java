package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** The card section renderer. */
public final class JCardSection implements JvComponent {
    private String tag = "div";
    private boolean horizontal = false;
    private final List<RenderNode> children = new ArrayList<>();

    private JCardSection() {}

    /** Creates a card section. */
    public static JCardSection create() {
        return new JCardSection();
    }

    /** Creates a horizontal card section. */
    public static JCardSection horizontal() {
        JCardSection section = new JCardSection();
        section.horizontal = true;
        return section;
    }

    /** Sets the HTML tag. */
    public JCardSection tag(String tag) {
        this.tag = tag;
        return this;
    }

    /** Switches between horizontal and vertical layout. */
    public JCardSection horizontal(boolean horizontal) {
        this.horizontal = horizontal;
        return this;
    }

    /** Adds a child component. */
    public JCardSection child(JvComponent child) {
        // The child is rendered when added, so later changes to the component are not captured.
        children.add(child.renderNode());
        return this;
    }

    /** Adds a raw render node child. */
    public JCardSection child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // The tag is used exactly as given, with no fallback for empty values.
        RenderNode el = RenderNode.element(tag)
                .css("j-card__section")
                .css(horizontal ? "j-card__section--horiz row no-wrap" : "j-card__section--vert");

        for (RenderNode child : children) {
            el.child(child);
        }
        return el;
    }
}
