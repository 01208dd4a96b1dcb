/*
 * Parses a template and walks its elements depth-first, parent before children, checking each
 * element's static class tokens and inline style declarations against fixed portable sets. It
 * emits a warning for each token or declaration outside those sets and for any bound :class or
 * :style attribute. A Stats object created per analyze call accumulates counts of class tokens,
 * style declarations and var(--name) references, so the analyzer keeps no state between calls. The
 * report pairs those counts with the diagnostics in the order they were found.
 */
package io.melsaren.nativeui;

import io.melsaren.template.TemplateNode;
import io.melsaren.template.TemplateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conservative CSS translation diagnostics for source templates.
 *
 * <p>Reports class tokens and inline style declarations that fall outside the
 * portable style set understood by generated native renderers.
 */
public final class MelsarenNativeCssDiagnostics {
    /**
     * Captures the custom property name right after "var(", allowing whitespace before it; each
     * var( is its own match, so "var(--a, var(--b))" counts as two references.
     */
    private static final Pattern TOKEN_REFERENCE = Pattern.compile("var\\(\\s*(--[A-Za-z0-9_-]+)");
    /**
     * Exact class names treated as portable; tokens are lowercased before lookup, and
     * portableClassToken also accepts whole prefix families beyond this set.
     */
    private static final Set<String> PORTABLE_CLASS_TOKENS = Set.of(
        "active",
        "block",
        "caption",
        "column",
        "dense",
        "disabled",
        "fit",
        "flex",
        "full-height",
        "full-width",
        "grid",
        "hidden",
        "horizontal",
        "inset",
        "overline",
        "readonly",
        "required",
        "row",
        "selected",
        "stack",
        "vertical",
        "wrap");
    /**
     * Inline properties that pass only when their value contains at least one var() reference;
     * display is judged separately and is not in this set.
     */
    private static final Set<String> PORTABLE_STYLE_PROPERTIES = Set.of(
        "background",
        "background-color",
        "border-color",
        "border-radius",
        "color",
        "font-family",
        "font-size",
        "font-weight",
        "height",
        "margin",
        "margin-bottom",
        "margin-left",
        "margin-right",
        "margin-top",
        "max-height",
        "max-width",
        "min-height",
        "min-width",
        "padding",
        "padding-bottom",
        "padding-left",
        "padding-right",
        "padding-top",
        "text-align",
        "width");

    /**
     * A null template is parsed as an empty string, and each call starts from zeroed counters and
     * an empty diagnostic list.
     */
    public NativeCssDiagnosticsReport analyze(String template) {
        var stats = new Stats();
        var diagnostics = new ArrayList<NativeCssDiagnostic>();
        walk(TemplateParser.parse(template == null ? "" : template), diagnostics, stats);
        return new NativeCssDiagnosticsReport(
            stats.classTokenCount,
            stats.inlineStyleDeclarationCount,
            stats.tokenReferenceCount,
            diagnostics);
    }

    /**
     * Only Element nodes are analyzed and descended into; any other node kind is skipped together
     * with whatever it contains.
     */
    private void walk(List<TemplateNode> nodes, List<NativeCssDiagnostic> diagnostics, Stats stats) {
        for (var node : nodes) {
            if (node instanceof TemplateNode.Element element) {
                analyzeElement(element, diagnostics, stats);
                walk(element.children(), diagnostics, stats);
            }
        }
    }

    private void analyzeElement(
        TemplateNode.Element element,
        List<NativeCssDiagnostic> diagnostics,
        Stats stats
    ) {
        // The normalized tag only labels diagnostics and plays no part in any portability
        // decision.
        var tag = normalizeTag(element.tag());
        var className = element.staticAttrs().getOrDefault("class", "");
        // Splitting on whitespace gives an empty first token when the attribute has leading
        // spaces, e.g. "  row j-btn" yields "", "row", "j-btn", so two tokens are counted; a
        // missing class attribute yields one empty token and counts nothing.
        for (var token : className.split("\\s+")) {
            var normalized = token.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            // Every non-empty token is counted, whether portable or not.
            stats.classTokenCount++;
            if (!portableClassToken(normalized)) {
                diagnostics.add(warning(
                    tag,
                    "class",
                    normalized,
                    "Class token '" + normalized + "' is not in the portable Melsaren Native style set; map it with native theme tokens, a native delegate, or a WebView fallback island."));
            }
        }
        // A bound class always gets exactly one warning, whatever its expression, and is reported
        // independently of any static class tokens on the same element.
        if (element.boundAttrs().containsKey("class")) {
            diagnostics.add(warning(
                tag,
                "bound-class",
                element.boundAttrs().get("class"),
                "Dynamic :class values cannot be fully audited or mapped by generated native renderers."));
        }

        var style = element.staticAttrs().getOrDefault("style", "");
        // Each parsed declaration is counted even when it turns out to be portable.
        for (var declaration : styleDeclarations(style)) {
            stats.inlineStyleDeclarationCount++;
            // References are counted per declaration and summed into the totals, and the count
            // also decides whether the declaration is token-backed.
            var references = tokenReferenceCount(declaration.value());
            stats.tokenReferenceCount += references;
            if (!portableInlineStyle(declaration, references > 0)) {
                diagnostics.add(warning(
                    tag,
                    "style",
                    declaration.property() + ": " + declaration.value(),
                    "Inline CSS property '" + declaration.property() + "' is not guaranteed across generated native renderers; prefer Melsaren tokens, supported native props, or an app-owned native delegate."));
            }
        }
        if (element.boundAttrs().containsKey("style")) {
            diagnostics.add(warning(
                tag,
                "bound-style",
                element.boundAttrs().get("style"),
                "Dynamic :style values cannot be fully audited or mapped by generated native renderers."));
        }
    }

    /**
     * Splits on every semicolon and then at the first colon of each part, e.g. "color: var(--fg);
     * ; width:10px" gives (color, var(--fg)) and (width, 10px).
     */
    private static List<StyleDeclaration> styleDeclarations(String style) {
        if (style == null || style.isBlank()) {
            return List.of();
        }
        var declarations = new ArrayList<StyleDeclaration>();
        for (var part : style.split(";")) {
            var colon = part.indexOf(':');
            // Rejects parts with no colon (-1), such as the empty piece between two semicolons,
            // and parts that begin with a colon (0).
            if (colon < 1) {
                continue;
            }
            // Only the property is lowercased; the value keeps its case, and because the first
            // colon splits the part, any later colons stay inside the value.
            var property = part.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            var value = part.substring(colon + 1).trim();
            // Catches parts such as "  : x" where the property trims to empty, and parts with
            // nothing after the colon.
            if (!property.isEmpty() && !value.isEmpty()) {
                declarations.add(new StyleDeclaration(property, value));
            }
        }
        return declarations;
    }

    private static int tokenReferenceCount(String value) {
        var matcher = TOKEN_REFERENCE.matcher(value == null ? "" : value);
        var count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Display passes only as "none", regardless of tokens; every other property must both
     * reference a token and be listed, so "color: red" and "position: var(--p)" fail while "color:
     * var(--fg)" passes.
     */
    private static boolean portableInlineStyle(StyleDeclaration declaration, boolean tokenBacked) {
        if ("display".equals(declaration.property())) {
            // Comparison ignores case, so "NONE" passes, while "display: var(--d)" fails because
            // display never checks tokens.
            return "none".equalsIgnoreCase(declaration.value().trim());
        }
        if (!tokenBacked) {
            return false;
        }
        return PORTABLE_STYLE_PROPERTIES.contains(declaration.property());
    }

    /**
     * Lowercasing lets "Row" or "J-Button" pass; prefix families accept any suffix, so every token
     * starting with "text-" or "pa-" is portable.
     */
    private static boolean portableClassToken(String token) {
        var normalized = token.toLowerCase(Locale.ROOT);
        return PORTABLE_CLASS_TOKENS.contains(normalized)
            || normalized.startsWith("j-")
            || normalized.startsWith("jv-")
            || normalized.startsWith("items-")
            || normalized.startsWith("justify-")
            || normalized.startsWith("content-")
            || normalized.startsWith("self-")
            || normalized.startsWith("text-")
            || normalized.startsWith("bg-")
            || normalized.startsWith("shadow-")
            || normalized.startsWith("rounded-")
            || normalized.startsWith("pa-")
            || normalized.startsWith("px-")
            || normalized.startsWith("py-")
            || normalized.startsWith("pt-")
            || normalized.startsWith("pr-")
            || normalized.startsWith("pb-")
            || normalized.startsWith("pl-")
            || normalized.startsWith("ma-")
            || normalized.startsWith("mx-")
            || normalized.startsWith("my-")
            || normalized.startsWith("mt-")
            || normalized.startsWith("mr-")
            || normalized.startsWith("mb-")
            || normalized.startsWith("ml-");
    }

    /**
     * Every diagnostic this class produces carries the severity "warning".
     */
    private static NativeCssDiagnostic warning(String tag, String kind, String value, String message) {
        return new NativeCssDiagnostic("warning", tag, kind, value, message);
    }

    private static String normalizeTag(String tag) {
        return tag == null ? "" : tag.trim().toLowerCase(Locale.ROOT);
    }

    private record StyleDeclaration(String property, String value) {
    }

    /**
     * Mutable counters shared by the whole recursive walk of a single analyze call.
     */
    private static final class Stats {
        private int classTokenCount;
        private int inlineStyleDeclarationCount;
        private int tokenReferenceCount;
    }
}
