/*
 * Emits a single childless j-resize-observer element whose data-event attribute carries the
 * configured name.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Register element size observation (`<j-resize-observer>`). */
public final class JResizeObserver implements JvComponent {
    /**
     * The name defaults to "resize". name(String) replaces it as given.
     */
    private String name = "resize";

    private JResizeObserver() {
    }

    public static JResizeObserver create() {
        return new JResizeObserver();
    }

    public JResizeObserver name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        return RenderNode.element("j-resize-observer")
                .attr("data-event", name);
    }
}
