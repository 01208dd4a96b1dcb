package io.melsaren.ui.components;

import io.melsaren.ui.core.RenderNode;

import java.util.Locale;
import java.util.Map;

/**
 * Shared helpers of the J* components: text checks, class tokens, colours, extra attributes and
 * router links.
 */
final class JComponentSupport {
    private JComponentSupport() {
    }

    static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Normalizes a value into a CSS class token and never returns null: "Top Right" gives
     * "top-right", and null or blank gives "".
     */
    static String token(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[\\s_]+", "-")
                .replaceAll("[^a-z0-9-]", "")
                .replaceAll("-+", "-")
                .replaceAll("^-|-$", "");
    }

    /**
     * Adds block--token, e.g. variant "filled" on j-button gives j-button--filled. An empty token
     * adds nothing.
     */
    static void modifier(RenderNode node, String block, String value) {
        String token = token(value);
        if (!token.isEmpty()) {
            node.css(block + "--" + token);
        }
    }

    static void flag(RenderNode node, String block, String name, boolean on) {
        if (on) {
            node.css(block + "--" + name);
        }
    }

    /**
     * Adds prefix + token, e.g. "j-button--size-" and "lg" give j-button--size-lg.
     */
    static void cssToken(RenderNode node, String prefix, String value) {
        String token = token(value);
        if (!token.isEmpty()) {
            node.css(prefix + token);
        }
    }

    /**
     * True for a literal CSS colour (#hex, a colour function, var(), transparent, currentColor);
     * false for a named tone such as "primary".
     */
    static boolean isCssColor(String value) {
        if (!hasText(value)) {
            return false;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("#") || "transparent".equals(v) || "currentcolor".equals(v)) {
            return true;
        }
        for (String fn : new String[] {"rgb(", "rgba(", "hsl(", "hsla(", "hwb(", "lab(", "lch(",
                "oklab(", "oklch(", "color(", "color-mix(", "var("}) {
            if (v.startsWith(fn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A CSS colour goes to the --block-color custom property; a named tone becomes a modifier
     * class, e.g. j-button--primary.
     */
    static void color(RenderNode node, String block, String color) {
        if (!hasText(color)) {
            return;
        }
        if (isCssColor(color)) {
            node.style("--" + block + "-color", color);
        } else {
            modifier(node, block, color);
        }
    }

    /**
     * A CSS colour is set as the element colour; a named tone becomes prefix + token.
     */
    static void textColor(RenderNode node, String prefix, String color) {
        if (!hasText(color)) {
            return;
        }
        if (isCssColor(color)) {
            node.style("color", color);
        } else {
            cssToken(node, prefix, color);
        }
    }

    /**
     * Applies extra attributes in map order. Null or blank names and null values are skipped, an
     * empty value renders as a bare attribute, and class values are appended to the built classes.
     */
    static void attrs(RenderNode node, Map<String, String> attrs) {
        if (attrs == null) {
            return;
        }
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (!hasText(name) || value == null) {
                continue;
            }
            if ("class".equals(name)) {
                node.css(value);
            } else if (value.isEmpty()) {
                node.attr(name, true);
            } else {
                node.attr(name, value);
            }
        }
    }

    /**
     * Makes the element a client-router link: href, bare data-jv-router, the replace and exact
     * flags, and the active classes when they have text.
     */
    static void routerAttrs(
            RenderNode node,
            String href,
            boolean replace,
            boolean exact,
            String activeClass,
            String exactActiveClass
    ) {
        node.attr("href", href)
                .attr("data-jv-router", true)
                .attr("data-jv-router-replace", replace)
                .attr("data-jv-router-exact", exact);
        if (hasText(activeClass)) {
            node.attr("data-jv-router-active-class", activeClass);
        }
        if (hasText(exactActiveClass)) {
            node.attr("data-jv-router-exact-active-class", exactActiveClass);
        }
    }

    /**
     * An explicit rel wins. Otherwise target _blank gets "noopener noreferrer", and anything else
     * gives "" so no rel is written.
     */
    static String linkRel(String target, String rel) {
        if (hasText(rel)) {
            return rel;
        }
        if (target != null && "_blank".equalsIgnoreCase(target.trim())) {
            return "noopener noreferrer";
        }
        return "";
    }
}
