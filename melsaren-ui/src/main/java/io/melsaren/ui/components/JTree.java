/*
 * Renders a ul with class j-tree and role tree whose children are the top-level nodes, with
 * optional dense and no-connectors modifier classes. Unlike JToolbar and JTr, it keeps the
 * JTreeNode objects and renders them only when renderNode runs, so a node changed after being
 * added still shows its latest state.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree view — {@code ul.j-tree} container with ARIA tree roles.
 *
 * <pre>{@code
 * JTree.create()
 *     .node(JTreeNode.create("Root")
 *         .icon("folder")
 *         .child(JTreeNode.create("Files").icon("description"))
 *         .child(JTreeNode.create("Binaries").icon("code")))
 * }</pre>
 */
public final class JTree implements JvComponent {

    private final List<JTreeNode> nodes = new ArrayList<>();
    private boolean dense        = false;
    private boolean noConnectors = false;

    private JTree() {}
    public static JTree create() { return new JTree(); }

    public JTree node(final JTreeNode n) { nodes.add(n); return this; }

    /** dense(true) — adds j-tree--dense */
    public JTree dense(final boolean d) { this.dense = d; return this; }

    /** noConnectors(true) — adds j-tree--no-connectors */
    public JTree noConnectors(final boolean nc) { this.noConnectors = nc; return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode u = RenderNode.element("ul")
            .css("j-tree")
            .attr("role", "tree");
        if (dense)        u.css("j-tree--dense");
        if (noConnectors) u.css("j-tree--no-connectors");
        // Each node renders its own subtree recursively, and the tree adds nothing between nodes.
        for (var n : nodes) u.child(n.renderNode());
        return u;
    }
}
