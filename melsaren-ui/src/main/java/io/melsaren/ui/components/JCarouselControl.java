package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The carousel control overlay renderer. */
public final class JCarouselControl implements JvComponent {
    /**
     * Each entry is also used as the "absolute-" class suffix, so adding a position needs a
     * matching CSS class.
     */
    private static final Set<String> POSITIONS = Set.of(
            "top-right",
            "top-left",
            "bottom-right",
            "bottom-left",
            "top",
            "right",
            "bottom",
            "left");

    private final List<RenderNode> children = new ArrayList<>();
    private String position = "bottom-right";
    private int offsetX = 18, offsetY = 18;

    private JCarouselControl() {}

    /** Creates a control. */
    public static JCarouselControl create() {
        return new JCarouselControl();
    }

    /** Creates a control at the given position. */
    public static JCarouselControl at(String position) {
        return create().position(position);
    }

    /** Sets the position (top-right, top-left, bottom-right, bottom-left, top, right, bottom, left). */
    public JCarouselControl position(String pos) {
        // Input is normalized by JComponentSupport.token before lookup. An unsupported value
        // throws and leaves the previous position unchanged.
        String token = JComponentSupport.token(pos);
        if (!POSITIONS.contains(token)) {
            throw new IllegalArgumentException("Unsupported carousel control position: " + pos);
        }
        this.position = token;
        return this;
    }

    /** Sets the offset in pixels from the position. */
    public JCarouselControl offset(int x, int y) {
        // Offsets are not range-checked; negative values become negative margins.
        this.offsetX = x;
        this.offsetY = y;
        return this;
    }

    /** Adds a child node. */
    public JCarouselControl child(JvComponent c) {
        return child(c.renderNode());
    }

    /** Adds a child node. */
    public JCarouselControl child(RenderNode c) {
        children.add(c);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode div = RenderNode.element("div")
                .css("j-carousel__control")
                .css("absolute")
                .css("absolute-" + position)
                .attr("data-position", position)
                .style("margin", offsetY + "px " + offsetX + "px");

        for (RenderNode child : children) {
            div.child(child);
        }
        return div;
    }
}
