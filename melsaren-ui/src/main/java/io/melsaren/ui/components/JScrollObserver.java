/*
 * Emits a single childless j-scroll-observer element that carries the event name and the debounce
 * delay as data attributes.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Register scroll observation (`<j-scroll-observer>`). */
public final class JScrollObserver implements JvComponent {
    private String name = "scroll";
    /**
     * The delay defaults to 0, which is still emitted as "0" rather than left out. debounceMs(int)
     * applies no range check.
     */
    private int debounceMs;

    private JScrollObserver() {
    }

    public static JScrollObserver create() {
        return new JScrollObserver();
    }

    public JScrollObserver name(String name) {
        this.name = name;
        return this;
    }

    public JScrollObserver debounceMs(int debounceMs) {
        this.debounceMs = debounceMs;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        return RenderNode.element("j-scroll-observer")
                .attr("data-event", name)
                .attr("data-debounce", String.valueOf(debounceMs));
    }
}
