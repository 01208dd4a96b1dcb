package io.melsaren.ui.core;

/**
 * Contract implemented by every object that can be rendered inside a Melsaren page.
 */
@FunctionalInterface
public interface JvComponent {
    /**
     * Builds the rendering tree for this component.
     *
     * @return render tree root
     */
    RenderNode renderNode();

    /**
     * Returns the HTML representation of the component.
     *
     * @return generated HTML
     */
    default String renderHtml() {
        // Each call builds a fresh tree through renderNode(), so the HTML reflects the component's
        // current state.
        return renderNode().render();
    }
}
