/*
 * Builds the page shell: a div holding the added header, footer, drawer and page nodes. Its
 * classes encode the flow direction, a view code and whether it sits in its own container. The
 * view code is checked against a pattern when set, then turned into a class name at render time.
 * With no children the div holds a slot element. In container mode the layout div is wrapped in an
 * extra div.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class JLayout implements JvComponent {
    /**
     * Three space-separated groups of three letters, case-insensitive. For example, "lHh lpr fFr"
     * matches, while "hhh lpr" and "xhh lpr fff" do not.
     */
    private static final Pattern VIEW_RE =
            Pattern.compile("^(h|l)h(h|r) lpr (f|l)f(f|r)$", Pattern.CASE_INSENSITIVE);

    private final List<RenderNode> children = new ArrayList<>();
    private boolean fullHeight = true;
    private boolean container = false;
    private String direction = "column";
    private String view = "hhh lpr fff";

    private JLayout() {}

    public static JLayout create() {
        return new JLayout();
    }

    public JLayout fullHeight(boolean v) {
        this.fullHeight = v;
        return this;
    }

    public JLayout container(boolean c) {
        this.container = c;
        return this;
    }

    public JLayout container() {
        return container(true);
    }

    public JLayout row() {
        this.direction = "row";
        return this;
    }

    public JLayout column() {
        this.direction = "column";
        return this;
    }

    /**
     * Null or blank input is ignored and keeps the current view. Otherwise the trimmed text is
     * validated, and an invalid view throws before any state changes.
     */
    public JLayout view(String v) {
        if (v != null && !v.isBlank()) {
            var trimmed = v.trim();
            if (!VIEW_RE.matcher(trimmed).matches()) {
                throw new IllegalArgumentException(
                        "Invalid layout view \"" + trimmed + "\". Must match (h|l)h(h|r) lpr (f|l)f(f|r).");
            }
            this.view = trimmed;
        }
        return this;
    }

    public JLayout child(JvComponent child) {
        children.add(child.renderNode());
        return this;
    }

    public JLayout child(RenderNode child) {
        children.add(child);
        return this;
    }

    public JLayout header(JHeader header) {
        return child(header);
    }

    public JLayout footer(JFooter footer) {
        return child(footer);
    }

    public JLayout drawer(JDrawer drawer) {
        return child(drawer);
    }

    public JLayout pageContainer(JPageContainer c) {
        return child(c);
    }

    /**
     * Each call creates a new page container around the page, so two calls give two containers.
     */
    public JLayout page(JPage page) {
        return child(JPageContainer.create().child(page));
    }

    @Override
    public RenderNode renderNode() {
        RenderNode inner = RenderNode.element("div")
                .css("j-layout")
                .css("j-layout--" + direction)
                .css("j-layout--view-" + viewClass(view))
                .css(container ? "j-layout--containerized" : "j-layout--standard")
                .attr("data-view", view);
        if (fullHeight) {
            inner.css("j-layout--full-height");
        }
        if (container) {
            inner.attr("data-container", "true");
        }
        // An empty layout gets a slot element as placeholder content.
        if (children.isEmpty()) {
            inner.child(RenderNode.element("slot"));
        } else {
            for (RenderNode child : children) {
                inner.child(child);
            }
        }
        if (container) {
            return RenderNode.element("div").css("j-layout-container").child(inner);
        }
        return inner;
    }

    /**
     * Lowercases, turns each run of other characters into one dash, then trims edge dashes; for
     * example, "hhh lpr fff" becomes "hhh-lpr-fff".
     */
    private static String viewClass(String view) {
        return view.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
    }
}
