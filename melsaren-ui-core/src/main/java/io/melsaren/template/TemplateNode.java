package io.melsaren.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed template AST. Consumed by {@link TemplateRenderer}.
 */
public sealed interface TemplateNode
        permits TemplateNode.Text,
                TemplateNode.Interpolation,
                TemplateNode.Element {

    /** Raw text between tags (non-expression fragments). */
    record Text(String content) implements TemplateNode {}

    /** Interpolation {@code {{ expr }}}. */
    record Interpolation(String expression) implements TemplateNode {}

    /** Full HTML element with static attributes, live bindings and directives. */
    record Element(
            String tag,
            Map<String, String> staticAttrs,
            Map<String, String> boundAttrs,           // name -> expression
            Map<String, EventBinding> events,         // name -> handler
            List<Directive> directives,
            List<TemplateNode> children
    ) implements TemplateNode {
        /**
         * Creates empty mutable collections. The parser fills them in place through the accessors,
         * so an Element changes while it is being parsed. Record equality compares their current
         * contents.
         */
        public Element(String tag) {
            this(tag, new LinkedHashMap<>(), new LinkedHashMap<>(),
                 new LinkedHashMap<>(), new ArrayList<>(), new ArrayList<>());
        }
    }

    /**
     * Event handler; the event name (without the {@code @} or {@code v-on:} prefix)
     * is its key in {@link Element#events()}.
     */
    record EventBinding(String expression, List<String> modifiers) {}

    /**
     * {@code name} excludes the {@code v-} prefix and the optional {@code :arg};
     * {@code argument} is the part after {@code :} (empty if absent); modifiers are
     * stored without the leading {@code .}.
     */
    record Directive(String name, String argument, List<String> modifiers, String expression) {}
}
