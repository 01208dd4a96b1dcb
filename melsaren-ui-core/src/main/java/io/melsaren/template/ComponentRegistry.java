package io.melsaren.template;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of generic HTML-component renderers. Each component is a function
 * that receives the resolved props and a map of named slot contents and
 * returns the final HTML string.
 *
 * <p>Used to implement components like {@code <j-include src="..."/>} that
 * substitute content of external templates.
 */
public final class ComponentRegistry {

    /**
     * Tag names are matched exactly as registered.
     */
    private final Map<String, ComponentRenderer> components = new HashMap<>();

    public ComponentRegistry register(String tagName, ComponentRenderer renderer) {
        // Registering a tag again replaces the earlier renderer.
        components.put(tagName, renderer);
        return this;
    }

    /**
     * Returns null for an unregistered tag.
     */
    public ComponentRenderer get(String tagName) { return components.get(tagName); }
    public boolean has(String tagName) { return components.containsKey(tagName); }

    /**
     * Returns a fresh insertion-ordered map, so props keep the order they were added in.
     */
    public static Map<String, Object> props() { return new LinkedHashMap<>(); }

    @FunctionalInterface
    public interface ComponentRenderer {
        String render(Map<String, Object> props, Map<String, String> slots);
    }
}
