/*
 * Renders an empty div whose inline flex:1 1 auto makes it grow to fill the free space in a flex
 * row or column.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Space utility — fills remaining flex space. */
public final class JSpace implements JvComponent {
    private JSpace() {}
    public static JSpace create() { return new JSpace(); }

    @Override
    public RenderNode renderNode() {
        return RenderNode.element("div").css("j-space").attr("style", "flex:1 1 auto");
    }
}
