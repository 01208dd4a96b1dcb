package io.melsaren.template;

import io.melsaren.ui.core.HtmlEscaper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collection of user-defined directives (extension of the built-in set).
 * Each directive has a name and a handler receiving the parsed directive,
 * the scope and an attribute builder. The handler returns whether it
 * consumed the directive (returned {@code true}) or not.
 *
 * <p>Through the {@link AttributeBuilder} a directive can set attributes and
 * add classes or inline styles to the element.
 */
public final class DirectiveRegistry {

    /** Interface for custom directives. */
    @FunctionalInterface
    public interface CustomDirective {
        /**
         * @param directive the parsed directive
         * @param scope current scope
         * @param attrs attribute builder (can add attributes, classes, style)
         * @return {@code true} if the directive handled the rendering fully;
         *         {@code false} otherwise
         */
        boolean apply(TemplateNode.Directive directive, Scope scope, AttributeBuilder attrs);
    }

    private final Map<String, CustomDirective> directives = new HashMap<>();

    public DirectiveRegistry register(String name, CustomDirective directive) {
        // A later registration under the same name replaces the earlier one.
        directives.put(name, directive);
        return this;
    }

    public CustomDirective get(String name) { return directives.get(name); }
    public boolean has(String name) { return directives.containsKey(name); }

    /** Attribute builder passed to a directive handler. */
    public static final class AttributeBuilder {
        /**
         * The builder writes into the caller's map. buildHtml also changes that map, and each call
         * merges the extra class and style into it again, so call it once per element.
         */
        private final LinkedHashMap<String, String> attrs;
        private String extraStyle = "";
        private String extraClass = "";

        public AttributeBuilder(LinkedHashMap<String, String> attrs) { this.attrs = attrs; }
        public AttributeBuilder put(String name, String value) { attrs.put(name, value); return this; }
        public AttributeBuilder addClass(String cls) {
            // Classes are joined with one space: addClass("a") then addClass("b") gives "a b".
            extraClass = extraClass.isEmpty() ? cls : extraClass + " " + cls;
            return this;
        }
        public AttributeBuilder addStyle(String css) {
            // Styles are joined with ';': "color:red" then "top:0" gives "color:red;top:0".
            extraStyle = extraStyle.isEmpty() ? css : extraStyle + ";" + css;
            return this;
        }
        public String extraClass() { return extraClass; }
        public String extraStyle() { return extraStyle; }

        /** Builds leading HTML for attributes (for the tag). */
        public String buildHtml() {
            StringBuilder sb = new StringBuilder();
            // Class and style are removed and put back, so they move after all other attributes in
            // the output order.
            String existingClass = attrs.remove("class");
            String merged = mergeClass(existingClass, extraClass);
            if (merged != null && !merged.isEmpty()) attrs.put("class", merged);
            String existingStyle = attrs.remove("style");
            String mergedStyle = mergeStyle(existingStyle, extraStyle);
            if (mergedStyle != null && !mergedStyle.isEmpty()) attrs.put("style", mergedStyle);
            for (Map.Entry<String, String> e : attrs.entrySet()) {
                sb.append(' ').append(e.getKey());
                // A null or empty value renders the bare name, e.g. "disabled".
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    // Only the value is escaped; the attribute name is written as given.
                    sb.append("=\"").append(HtmlEscaper.escape(e.getValue())).append('"');
                }
            }
            return sb.toString();
        }

        private static String mergeClass(String first, String second) {
            if (first == null || first.isEmpty()) return second;
            if (second == null || second.isEmpty()) return first;
            return first + " " + second;
        }

        private static String mergeStyle(String first, String second) {
            if (first == null || first.isEmpty()) return second;
            if (second == null || second.isEmpty()) return first;
            // This avoids a doubled separator: "a:1;" plus "b:2" gives "a:1;b:2".
            if (first.endsWith(";")) return first + second;
            return first + ";" + second;
        }
    }
}
