/*
 * Builds a single table cell that may hold plain text, child nodes or both, for tables built cell
 * by cell instead of through JTable's row maps.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

import static io.melsaren.ui.components.JComponentSupport.hasText;
import static io.melsaren.ui.components.JComponentSupport.token;

public final class JTd implements JvComponent {

    private final List<RenderNode> children = new ArrayList<>();
    private String text = "";
    private String field = "";
    private String align = "left";
    private boolean autoWidth;
    private boolean noHover;

    private JTd() {
    }

    public static JTd create() {
        return new JTd();
    }

    public static JTd of(String text) {
        return create().text(text);
    }

    public JTd text(String text) {
        this.text = text;
        return this;
    }

    public JTd field(String field) {
        this.field = field;
        return this;
    }

    public JTd align(String align) {
        this.align = align;
        return this;
    }

    public JTd autoWidth() {
        return autoWidth(true);
    }

    public JTd autoWidth(boolean autoWidth) {
        this.autoWidth = autoWidth;
        return this;
    }

    public JTd noHover() {
        return noHover(true);
    }

    public JTd noHover(boolean noHover) {
        this.noHover = noHover;
        return this;
    }

    /**
     * The component is turned into a node at this call, not when the cell renders, so its state as
     * of now is what appears.
     */
    public JTd child(JvComponent child) {
        return child(child.renderNode());
    }

    public JTd child(RenderNode child) {
        children.add(child);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Alignment passes through token before it goes into the inline style; JTable's columns
        // insert their align value as given.
        var td = RenderNode.element("td")
                .css("j-td")
                .attr("data-field", field)
                .attr("style", "text-align:" + token(align));

        if (autoWidth) {
            td.css("j-table--col-auto-width");
        }
        if (noHover) {
            td.css("j-td--no-hover");
        }
        // Text, when present, comes before all child nodes. Empty text adds no text child at all.
        if (hasText(text)) {
            td.textChild(text);
        }
        for (var child : children) {
            td.child(child);
        }

        return td;
    }
}
