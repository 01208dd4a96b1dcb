/*
 * Turns a parsed template tree and a component object into an HTML string. The string entry point
 * parses the template text and wraps the component in a Scope. The list form then walks sibling
 * nodes, tracking the v-if / v-else-if / v-else chain, and sends each element through
 * renderElement, which expands v-for, to renderElementOnce. That method evaluates bound
 * attributes, applies built-in and registered custom directives, and writes events as data-jv-on-*
 * attributes. It then either hands props and slot HTML to a registered component, or writes the
 * tag and its children recursively. Elements carrying v-pre are written back out as template
 * source without evaluation.
 */
package io.melsaren.template;

import io.melsaren.template.expr.Expr;
import io.melsaren.template.expr.ExprEvaluator;
import io.melsaren.template.expr.ExprParser;
import io.melsaren.ui.core.HtmlEscaper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Renders Vue-like templates to HTML. Browser-side directives are emitted as
 * {@code data-jv-*} attributes; {@code v-show}/{@code v-pre} are resolved here.
 */
public final class TemplateRenderer {

    /** Void elements — no closing tag, no children. */
    private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList(
            "area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "param", "source", "track", "wbr"));
    /**
     * Parsed expressions keyed by their source text. The map is static, so every renderer instance
     * and thread shares it, and this class only ever adds entries to it.
     */
    private static final ConcurrentHashMap<String, Expr> EXPR_CACHE = new ConcurrentHashMap<>();

    private final ComponentRegistry components;
    private final DirectiveRegistry directives;

    /**
     * Builds its own pair of registries; callers reach them through components() and directives()
     * to register entries before rendering.
     */
    public TemplateRenderer() {
        this(new ComponentRegistry(), new DirectiveRegistry());
    }

    public TemplateRenderer(ComponentRegistry components, DirectiveRegistry directives) {
        this.components = components;
        this.directives = directives;
    }

    /**
     * These return the live registries held by this renderer, not copies, so registrations made
     * through them affect later renders.
     */
    public ComponentRegistry components() { return components; }
    public DirectiveRegistry directives() { return directives; }

    // ---------------------------------------------------------------- entry

    public String render(String template, Object component) {
        // Parses the template on every call; only the expressions inside it are cached.
        return render(TemplateParser.parse(template), new Scope(component));
    }

    public String render(List<TemplateNode> nodes, Scope scope) {
        StringBuilder out = new StringBuilder();
        // null means no open chain, FALSE means no branch of the current chain has rendered yet,
        // and TRUE means one has. For example, v-if false sets FALSE, then v-else-if true renders
        // and sets TRUE, then v-else is skipped and resets the state to null.
        Boolean lastIfTaken = null; // for v-else / v-else-if sibling logic
        for (int i = 0; i < nodes.size(); i++) {
            TemplateNode node = nodes.get(i);
            if (node instanceof TemplateNode.Element el) {
                TemplateNode.Directive ifDir = findDirective(el, "if");
                TemplateNode.Directive elifDir = findDirective(el, "else-if");
                TemplateNode.Directive elseDir = findDirective(el, "else");
                if (ifDir != null) {
                    boolean taken = truthy(ifDir.expression(), scope);
                    lastIfTaken = taken;
                    if (taken) renderElement(out, el, scope);
                } else if (elifDir != null) {
                    // An else-if with no preceding v-if (state null) is still evaluated, so it
                    // behaves like a plain v-if.
                    if (!Boolean.TRUE.equals(lastIfTaken)) {
                        boolean taken = truthy(elifDir.expression(), scope);
                        // This point is reached only when the state is not TRUE, so the new state
                        // is simply the result of this test.
                        lastIfTaken = lastIfTaken == null ? taken : (lastIfTaken || taken);
                        if (taken) renderElement(out, el, scope);
                    }
                } else if (elseDir != null) {
                    // A v-else with no open chain renders unconditionally; either way, the chain
                    // ends here.
                    if (!Boolean.TRUE.equals(lastIfTaken)) renderElement(out, el, scope);
                    lastIfTaken = null;
                } else {
                    lastIfTaken = null;
                    renderElement(out, el, scope);
                }
            } else if (node instanceof TemplateNode.Interpolation ip) {
                // An interpolation ends any open chain. A null value renders as empty text, and
                // every value is HTML-escaped.
                lastIfTaken = null;
                Object v = ExprEvaluator.eval(parseExpr(ip.expression()), scope);
                out.append(HtmlEscaper.escape(String.valueOf(v == null ? "" : v)));
            } else if (node instanceof TemplateNode.Text t) {
                // whitespace between v-if/v-else keeps the chain intact
                if (!t.content().isBlank()) lastIfTaken = null;
                out.append(t.content());
            }
        }
        return out.toString();
    }

    /**
     * Returns only the first directive with the given name, so any later duplicates are never seen
     * by callers.
     */
    private static TemplateNode.Directive findDirective(TemplateNode.Element el, String name) {
        for (TemplateNode.Directive d : el.directives()) {
            if (d.name().equals(name)) return d;
        }
        return null;
    }

    private boolean truthy(String expr, Scope scope) {
        return ExprEvaluator.truthy(ExprEvaluator.eval(parseExpr(expr), scope));
    }

    private static Expr parseExpr(String expression) {
        // A null expression maps to the empty key because ConcurrentHashMap rejects null keys.
        String key = expression == null ? "" : expression;
        // Each distinct text is parsed once. If the parser throws, nothing is cached and the
        // exception reaches the caller.
        return EXPR_CACHE.computeIfAbsent(key, ExprParser::parse);
    }

    // -------------------------------------------------------------- element

    private void renderElement(StringBuilder out, TemplateNode.Element el, Scope scope) {
        // v-for expands to N copies of this element.
        TemplateNode.Directive forDir = findDirective(el, "for");
        // v-for is handled here, after render() has already evaluated any v-if on the same element
        // in the outer scope, so loop variables are not visible to that v-if.
        if (forDir != null) {
            renderFor(out, el, forDir, scope);
            return;
        }
        renderElementOnce(out, el, scope);
    }

    private void renderFor(StringBuilder out, TemplateNode.Element el,
                           TemplateNode.Directive forDir, Scope scope) {
        String raw = forDir.expression().trim();
        // Requires the literal " in " with spaces and splits at its first occurrence; 4 is its
        // length. For example, "(item, i) in items" gives lhs "(item, i)" and rhs "items".
        int inIdx = raw.indexOf(" in ");
        if (inIdx < 0) {
            throw new TemplateException("Invalid v-for: " + raw);
        }
        String lhs = raw.substring(0, inIdx).trim();
        String rhs = raw.substring(inIdx + 4).trim();
        String itemName;
        String indexName = null;
        if (lhs.startsWith("(") && lhs.endsWith(")")) {
            // Only the first two comma-separated names are used; any further names are ignored.
            String[] parts = lhs.substring(1, lhs.length() - 1).split(",");
            itemName = parts[0].trim();
            if (parts.length > 1) indexName = parts[1].trim();
        } else {
            itemName = lhs;
        }
        Object iterable = ExprEvaluator.eval(parseExpr(rhs), scope);
        int index = 0;
        for (Object item : toIterable(iterable)) {
            // Each iteration gets a fresh child scope, so the item and index bindings do not leak
            // between iterations or into the parent. The index counts from 0.
            Scope child = scope.child().bind(itemName, item);
            if (indexName != null) child.bind(indexName, index);
            // Render this element with the for-directive stripped.
            TemplateNode.Element stripped = stripDirective(el, "for");
            // Renders a copy that carries every directive except v-for, with the same children and
            // scope bindings for this item.
            renderElementOnce(out, stripped, child);
            index++;
        }
    }

    private static TemplateNode.Element stripDirective(TemplateNode.Element el, String name) {
        List<TemplateNode.Directive> rest = new ArrayList<>();
        for (TemplateNode.Directive d : el.directives()) if (!d.name().equals(name)) rest.add(d);
        // The attribute and event maps are shallow-copied, but the children list is the same
        // object as the original's.
        var copy = new TemplateNode.Element(el.tag(), new LinkedHashMap<>(el.staticAttrs()),
                new LinkedHashMap<>(el.boundAttrs()), new LinkedHashMap<>(el.events()),
                rest, el.children());
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Iterable<Object> toIterable(Object v) {
        // A null source renders zero copies instead of failing.
        if (v == null) return List.of();
        if (v instanceof Iterable<?> it) return (Iterable<Object>) it;
        // For a Map, only the values are iterated; keys are not bound.
        if (v instanceof Map<?, ?> m) return (Iterable<Object>) (Iterable<?>) m.values();
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            int len = Array.getLength(v);
            // Array.get boxes primitive elements, so int[] and similar arrays work as sources.
            for (int i = 0; i < len; i++) list.add(Array.get(v, i));
            return list;
        }
        if (v instanceof Number n) {
            List<Object> list = new ArrayList<>();
            // A number n yields 0 to n-1 through intValue, so 3.7 gives 0, 1, 2 and zero or a
            // negative number gives no copies.
            for (int i = 0; i < n.intValue(); i++) list.add(i);
            return list;
        }
        throw new TemplateException("v-for source is not iterable: " + v.getClass().getSimpleName());
    }

    private void renderElementOnce(StringBuilder out, TemplateNode.Element el, Scope scope) {
        // v-pre is checked before anything is evaluated, so the element's bound attributes and
        // directives never run.
        if (findDirective(el, "pre") != null) {
            renderPreElement(out, el);
            return;
        }

        // Collect bound attributes into a single map so class/style/class-object merging works.
        LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
        // Static attributes go in first so that bound ones of the same name replace them. The
        // exception is class, which is merged: class="btn" plus a bound class of "active" gives
        // "btn active".
        for (Map.Entry<String, String> a : el.staticAttrs().entrySet()) {
            attrs.put(a.getKey(), a.getValue());
        }
        for (Map.Entry<String, String> a : el.boundAttrs().entrySet()) {
            Object v = ExprEvaluator.eval(parseExpr(a.getValue()), scope);
            String attrName = a.getKey();
            // A null or false value drops the bound attribute, but a static attribute of the same
            // name stays as written.
            if (v == null || Boolean.FALSE.equals(v)) continue;
            if (attrName.isEmpty()) {
                // v-bind="obj" spreads the object's entries as attributes.
                if (v instanceof Map<?, ?> map) map.forEach((k, x) -> attrs.put(String.valueOf(k), String.valueOf(x)));
                continue;
            }
            // true becomes a valueless boolean attribute, for example disabled.
            if (Boolean.TRUE.equals(v)) {
                attrs.put(attrName, "");
                continue;
            }
            if ("class".equals(attrName)) {
                String merged = mergeClasses(attrs.get("class"), classValue(v));
                // If both class parts are empty, any existing class entry is left as it was.
                if (!merged.isEmpty()) attrs.put("class", merged);
            } else if ("style".equals(attrName)) {
                // A bound style replaces a static style outright rather than merging with it.
                attrs.put("style", styleValue(v));
            } else {
                attrs.put(attrName, String.valueOf(v));
            }
        }

        // Process the rest of the directives BEFORE deciding children / attrs.
        DirectiveRegistry.AttributeBuilder builder = new DirectiveRegistry.AttributeBuilder(attrs);
        // Any registered custom directive that returns false suppresses the whole element: its
        // events, tag and children are not written.
        boolean keep = true;
        for (TemplateNode.Directive d : el.directives()) {
            switch (d.name()) {
                case "if", "else-if", "else" -> { /* handled in render() */ }
                case "for" -> { /* handled in renderElement */ }
                // These are consumed later as element content; memo has no effect in this
                // renderer.
                case "html", "text", "memo" -> { /* handled below as children, or ignored */ }
                // Runs after the bound attributes, so the value it writes replaces a bound :value.
                case "model" -> applyVModel(attrs, d, scope, el.tag());
                case "show" -> {
                    boolean show = truthy(d.expression(), scope);
                    // A falsy v-show still renders the element and only adds display:none through
                    // the builder.
                    if (!show) builder.addStyle("display:none");
                }
                case "slot" -> attrs.put("data-jv-slot",
                        d.argument().isEmpty() ? "default" : d.argument());
                case "cloak" -> attrs.put("v-cloak", "");
                // Directive names that are neither built in nor registered are skipped silently.
                default -> {
                    DirectiveRegistry.CustomDirective fn = directives.get(d.name());
                    if (fn != null) {
                        boolean kept = fn.apply(d, scope, builder);
                        if (!kept) keep = false;
                    }
                }
            }
        }
        if (!keep) return;

        // Events -> data-jv-on-<event>
        for (Map.Entry<String, TemplateNode.EventBinding> ev : el.events().entrySet()) {
            // For example, a click binding with modifiers stop and prevent gives data-jv-on-click
            // with the expression and data-jv-on-click-mods="stop,prevent".
            String key = "data-jv-on-" + ev.getKey();
            attrs.put(key, ev.getValue().expression());
            if (!ev.getValue().modifiers().isEmpty()) {
                attrs.put(key + "-mods", String.join(",", ev.getValue().modifiers()));
            }
        }

        // Component invocation: <tag /> where tag resolves to a component.
        if (components.has(el.tag())) {
            // The attrs map built above is not passed to components. Props are rebuilt from the
            // element, with bound values evaluated again and kept as raw objects, and null or
            // false props are kept. Event and v-model markers do not reach the component.
            Map<String, Object> props = new LinkedHashMap<>();
            for (Map.Entry<String, String> a : el.staticAttrs().entrySet()) {
                props.put(a.getKey(), a.getValue());
            }
            for (Map.Entry<String, String> a : el.boundAttrs().entrySet()) {
                Object v = ExprEvaluator.eval(parseExpr(a.getValue()), scope);
                if (a.getKey().isEmpty() && v instanceof Map<?, ?> map) map.forEach((k, x) -> props.put(String.valueOf(k), x));
                else props.put(a.getKey(), v);
            }
            // Render <template v-slot:x> content and bare children as slot fodder.
            Map<String, String> slots = new LinkedHashMap<>();
            List<TemplateNode> bareChildren = new ArrayList<>();
            for (TemplateNode child : el.children()) {
                // A template child with v-slot:x fills slot x, or default when it has no argument.
                // Its content renders in the parent scope, and repeated slot names are
                // concatenated in order.
                if (child instanceof TemplateNode.Element ce && ce.tag().equals("template")) {
                    TemplateNode.Directive slotDir = findDirective(ce, "slot");
                    String slotName = (slotDir == null || slotDir.argument().isEmpty())
                            ? "default" : slotDir.argument();
                    String html = render(ce.children(), scope);
                    slots.merge(slotName, html, String::concat);
                } else {
                    // Bare children are collected and rendered together in one call, so a
                    // v-if/v-else pair among bare component children links as siblings.
                    bareChildren.add(child);
                }
            }
            // An empty result adds nothing, so the component receives a default slot only when the
            // bare children produced some output, including whitespace.
            String defaultSlot = render(bareChildren, scope);
            if (!defaultSlot.isEmpty()) {
                slots.merge("default", defaultSlot, String::concat);
            }
            out.append(components.get(el.tag()).render(props, slots));
            return;
        }

        // Regular element
        out.append('<').append(el.tag()).append(builder.buildHtml()).append('>');
        // Void elements end after the opening tag; their children and any v-html or v-text are
        // ignored.
        if (VOID_ELEMENTS.contains(el.tag())) {
            return;
        }

        // v-html / v-text replace children; otherwise render children.
        TemplateNode.Directive htmlDir = findDirective(el, "html");
        TemplateNode.Directive textDir = findDirective(el, "text");
        // A textarea without v-text shows its v-model value as content.
        if (textDir == null && "textarea".equals(el.tag())) textDir = findDirective(el, "model");
        // v-html is written without escaping and takes precedence over v-text, which is escaped.
        // For a textarea, its v-model expression stands in for v-text.
        if (htmlDir != null) {
            Object v = ExprEvaluator.eval(parseExpr(htmlDir.expression()), scope);
            out.append(v == null ? "" : String.valueOf(v));
        } else if (textDir != null) {
            Object v = ExprEvaluator.eval(parseExpr(textDir.expression()), scope);
            out.append(HtmlEscaper.escape(v == null ? "" : String.valueOf(v)));
        } else {
            out.append(render(el.children(), scope));
        }
        out.append("</").append(el.tag()).append('>');
    }

    /**
     * Keeps only the static attributes of the v-pre element itself; its bound attributes, events
     * and other directives are not written. Its children are reproduced as source.
     */
    private void renderPreElement(StringBuilder out, TemplateNode.Element el) {
        out.append('<').append(el.tag());
        LinkedHashMap<String, String> attrs = new LinkedHashMap<>(el.staticAttrs());
        appendRawAttrs(out, attrs);
        out.append('>');
        if (VOID_ELEMENTS.contains(el.tag())) return;
        renderRawNodes(out, el.children());
        out.append("</").append(el.tag()).append('>');
    }

    private void renderRawNodes(StringBuilder out, List<TemplateNode> nodes) {
        for (TemplateNode node : nodes) {
            if (node instanceof TemplateNode.Text t) {
                out.append(t.content());
            } else if (node instanceof TemplateNode.Interpolation ip) {
                out.append("{{").append(ip.expression()).append("}}");
            } else if (node instanceof TemplateNode.Element el) {
                out.append('<').append(el.tag());
                appendRawAttrs(out, el.staticAttrs());
                appendRawBoundAttrs(out, el.boundAttrs());
                appendRawEvents(out, el.events());
                appendRawDirectives(out, el.directives());
                out.append('>');
                if (!VOID_ELEMENTS.contains(el.tag())) {
                    renderRawNodes(out, el.children());
                    out.append("</").append(el.tag()).append('>');
                }
            }
        }
    }

    private static void appendRawAttrs(StringBuilder out, Map<String, String> attrs) {
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            out.append(' ').append(entry.getKey());
            // A null or empty value writes the bare attribute name.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                out.append("=\"").append(HtmlEscaper.escape(entry.getValue())).append('"');
            }
        }
    }

    private static void appendRawBoundAttrs(StringBuilder out, Map<String, String> attrs) {
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            // An empty key writes a spread as v-bind="..." instead of a named binding.
            out.append(entry.getKey().isEmpty() ? " v-bind" : " :" + entry.getKey())
                    .append("=\"").append(HtmlEscaper.escape(entry.getValue())).append('"');
        }
    }

    private static void appendRawEvents(StringBuilder out, Map<String, TemplateNode.EventBinding> events) {
        for (Map.Entry<String, TemplateNode.EventBinding> entry : events.entrySet()) {
            out.append(" @").append(entry.getKey());
            for (String modifier : entry.getValue().modifiers()) {
                out.append('.').append(modifier);
            }
            out.append("=\"").append(HtmlEscaper.escape(entry.getValue().expression())).append('"');
        }
    }

    private static void appendRawDirectives(StringBuilder out,
                                            List<TemplateNode.Directive> directives) {
        for (TemplateNode.Directive directive : directives) {
            // A nested v-pre is dropped, since its contents are already written raw.
            if ("pre".equals(directive.name())) {
                continue;
            }
            out.append(" v-").append(directive.name());
            if (!directive.argument().isEmpty()) {
                out.append(':').append(directive.argument());
            }
            for (String modifier : directive.modifiers()) {
                out.append('.').append(modifier);
            }
            // A directive without an expression is written bare, for example v-cloak.
            if (directive.expression() != null && !directive.expression().isEmpty()) {
                out.append("=\"").append(HtmlEscaper.escape(directive.expression())).append('"');
            }
        }
    }

    private void applyVModel(LinkedHashMap<String, String> attrs, TemplateNode.Directive d,
                             Scope scope, String tag) {
        // v-model emits the current value into the element's HTML plus
        // data-jv-model* markers for the client-side two-way binding.
        Object v = ExprEvaluator.eval(parseExpr(d.expression()), scope);
        // The default model name is not written out; only a named model such as v-model:title adds
        // data-jv-model-name="title".
        String modelName = d.argument().isEmpty() ? "modelValue" : d.argument();
        if ("input".equals(tag) || "textarea".equals(tag)) {
            // type is read from the merged attributes, so a bound :type counts here as well.
            String type = attrs.getOrDefault("type", "text");
            if ("checkbox".equals(type) || "radio".equals(type)) {
                // A checkbox or radio only gains checked when the value is exactly true; a static
                // checked attribute is never removed.
                if (Boolean.TRUE.equals(v)) attrs.put("checked", "");
            } else if (!"textarea".equals(tag)) {
                // A textarea carries its value as content, written when its children render.
                attrs.put("value", v == null ? "" : String.valueOf(v));
            }
        } else {
            // Non-input elements carry the value in a marker instead. For example,
            // v-model:title.trim on a div adds data-jv-model-value, data-jv-model,
            // data-jv-model-name="title" and data-jv-model-mods="trim".
            attrs.put("data-jv-model-value", v == null ? "" : String.valueOf(v));
        }
        attrs.put("data-jv-model", d.expression());
        if (!modelName.equals("modelValue")) attrs.put("data-jv-model-name", modelName);
        if (!d.modifiers().isEmpty()) attrs.put("data-jv-model-mods", String.join(",", d.modifiers()));
    }

    // ------------------------------------------------------------ merging

    private static String classValue(Object v) {
        // Strings pass through unchanged. For a map, the keys whose values ExprEvaluator.truthy
        // accepts are joined with spaces. An iterable skips nulls, so a list of "a", null and "b"
        // gives "a b". Nested lists are not flattened.
        if (v instanceof String s) return s;
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (ExprEvaluator.truthy(e.getValue())) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(e.getKey());
                }
            }
            return sb.toString();
        }
        if (v instanceof Iterable<?> it) {
            StringBuilder sb = new StringBuilder();
            for (Object x : it) {
                if (x == null) continue;
                if (sb.length() > 0) sb.append(' ');
                sb.append(x);
            }
            return sb.toString();
        }
        return String.valueOf(v);
    }

    private static String styleValue(Object v) {
        if (v instanceof String s) return s;
        // Map keys are kebab-cased and entries joined with ';' without a trailing separator. For
        // example, fontSize 12px and color red gives "font-size:12px;color:red". Values are
        // written as-is, so null becomes "null".
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 0) sb.append(';');
                sb.append(kebab(String.valueOf(e.getKey()))).append(':').append(e.getValue());
            }
            return sb.toString();
        }
        return String.valueOf(v);
    }

    /**
     * No deduplication is done: "btn" merged with "btn" gives "btn btn".
     */
    private static String mergeClasses(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + " " + b;
    }

    /**
     * For example, backgroundColor gives background-color. A leading capital gets no dash, and
     * each uppercase letter in a run gets its own, so MSTransform gives m-s-transform.
     */
    private static String kebab(String camel) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) sb.append('-');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
