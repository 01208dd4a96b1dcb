package io.melsaren.ui.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * HTML node tree that renders itself as an escaped HTML string.
 */
public final class RenderNode {
    /**
     * Exactly one of tagName and text is non-null, set by the factories: a null tagName marks a
     * text node.
     */
    private final String tagName;
    private final String text;
    /**
     * Insertion order fixes the rendered attribute order. A replaced key keeps its first position.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<RenderNode> children = new ArrayList<>();

    private RenderNode(String tagName, String text) {
        this.tagName = tagName;
        this.text = text;
    }

    /**
     * Creates an HTML element node.
     *
     * @param tagName tag name to render
     * @return render node
     */
    public static RenderNode element(String tagName) {
        return new RenderNode(Objects.requireNonNull(tagName, "tagName"), null);
    }

    /**
     * Creates an escaped text node.
     *
     * @param value text value
     * @return render node
     */
    public static RenderNode text(String value) {
        return new RenderNode(null, Objects.requireNonNull(value, "value"));
    }

    /**
     * Adds or replaces an HTML attribute.
     *
     * @param name attribute name
     * @param value attribute value
     * @return current render node
     */
    public RenderNode attr(String name, String value) {
        // A null or blank value is skipped, so this overload cannot clear or empty an existing
        // attribute. The name is only null-checked when a value is stored.
        if (value != null && !value.isBlank()) {
            attributes.put(Objects.requireNonNull(name, "name"), value);
        }
        return this;
    }

    /**
     * Adds a boolean HTML attribute when enabled.
     *
     * @param name attribute name
     * @param enabled whether the attribute should be rendered
     * @return current render node
     */
    public RenderNode attr(String name, boolean enabled) {
        if (enabled) {
            // An empty value marks a boolean attribute, which render() writes as the bare name.
            // The String overload cannot store an empty value.
            attributes.put(Objects.requireNonNull(name, "name"), "");
        }
        return this;
    }

    /**
     * Appends one CSS class name to the element class list.
     *
     * @param className class name
     * @return current render node
     */
    public RenderNode css(String className) {
        if (className == null || className.isBlank()) {
            return this;
        }
        String existing = attributes.get("class");
        // There is no duplicate check, so css("a") twice gives class="a a".
        attributes.put("class", existing == null || existing.isBlank() ? className : existing + " " + className);
        return this;
    }

    /**
     * Appends one CSS declaration to the element inline style attribute.
     *
     * @param property CSS property name
     * @param value CSS property value
     * @return current render node
     */
    public RenderNode style(String property, String value) {
        if (property == null || property.isBlank() || value == null || value.isBlank()) {
            return this;
        }
        String existing = attributes.get("style");
        String declaration = property.trim() + ": " + value.trim();
        // Declarations join with "; ". For example, style("color","red") then style("margin"," 0
        // ") gives "color: red; margin: 0".
        attributes.put("style", existing == null || existing.isBlank() ? declaration : existing + "; " + declaration);
        return this;
    }

    /**
     * Adds a child node.
     *
     * @param child child render node
     * @return current render node
     */
    public RenderNode child(RenderNode child) {
        children.add(Objects.requireNonNull(child, "child"));
        return this;
    }

    /**
     * Adds an escaped text child.
     *
     * @param value text value
     * @return current render node
     */
    public RenderNode textChild(String value) {
        return child(text(value));
    }

    /**
     * Renders this node tree as HTML.
     *
     * @return generated HTML
     */
    public String render() {
        if (tagName == null) {
            // Text nodes are always escaped, so raw markup cannot be injected through text().
            return HtmlEscaper.escape(text);
        }
        StringBuilder html = new StringBuilder();
        html.append('<').append(tagName);
        // Only attribute values are escaped. Tag and attribute names are written exactly as given.
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            html.append(' ').append(attribute.getKey());
            // An empty value is the boolean-attribute marker from attr(name, true).
            if (!attribute.getValue().isEmpty()) {
                html.append("=\"").append(HtmlEscaper.escape(attribute.getValue())).append('"');
            }
        }
        html.append('>');
        // Children render recursively in the order they were added.
        for (RenderNode child : children) {
            html.append(child.render());
        }
        html.append("</").append(tagName).append('>');
        return html.toString();
    }

    /**
     * This renders the whole subtree on every call.
     */
    @Override
    public String toString() {
        return render();
    }
}
