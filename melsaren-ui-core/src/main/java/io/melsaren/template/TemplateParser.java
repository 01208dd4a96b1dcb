/*
 * Turns a template string into a list of TemplateNode trees in one left-to-right pass, using a
 * single cursor, pos, that every helper reads and advances. The static parse method builds a fresh
 * parser per call. parseNodes collects text, interpolations and elements until it sees any closing
 * tag or the end of input. parseElement reads the tag name and attributes, recurses into
 * parseNodes for the children, then consumes the matching close tag. classifyAttribute sorts each
 * attribute by its prefix into static attributes, bound attributes, events or directives on the
 * element, and malformed input raises TemplateException.
 */
package io.melsaren.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compact recursive-descent parser for a Vue-style template. Produces a
 * {@link TemplateNode} AST for {@link TemplateRenderer}.
 *
 * <p>Supported syntax:
 * <ul>
 *   <li>HTML tags (open + close), text between tags;</li>
 *   <li>static attributes {@code name="value"};</li>
 *   <li>binding {@code :name="expr"}, {@code v-bind:name="expr"} and {@code v-bind="object"};</li>
 *   <li>events {@code @click="expr"} and {@code v-on:click.modifier="expr"};</li>
 *   <li>other {@code v-name:arg.modifier} directives and {@code #name} slots;</li>
 *   <li>{@code data-jv-*} attribute shortcuts;</li>
 *   <li>interpolation {@code {{ expr }}} in text content;</li>
 *   <li>comments {@code <!-- ... -->} are skipped;</li>
 *   <li>void HTML elements (img, br, input…) have no closing tag.</li>
 * </ul>
 */
public final class TemplateParser {

    /**
     * After the start tag of one of these elements, parseElement returns at once without parsing
     * children, so `<br>` needs no `</br>`.
     */
    private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList(
            "area", "base", "br", "col", "embed", "hr", "img", "input",
            "link", "meta", "param", "source", "track", "wbr"
    ));

    private final String src;
    /**
     * Index of the next unread character; it only moves forward, so nodes are emitted in source
     * order.
     */
    private int pos;

    private TemplateParser(String src) { this.src = src; this.pos = 0; }

    public static List<TemplateNode> parse(String template) {
        TemplateParser parser = new TemplateParser(template);
        return parser.parseNodes(null);
    }

    /**
     * Parses child nodes until the next closing tag {@code </} or the end of input.
     */
    private List<TemplateNode> parseNodes(String closeTag) {
        List<TemplateNode> out = new ArrayList<>();
        while (pos < src.length()) {
            // Any "</" ends the list, whatever tag it names, and it is left unconsumed so that
            // parseElement can check the name against the open tag.
            if (startsWith("</")) return out; // end of element
            if (startsWith("<!--")) {
                int end = src.indexOf("-->", pos + 4);
                // An unterminated comment swallows the rest of the input.
                pos = end < 0 ? src.length() : end + 3;
                continue;
            }
            if (startsWith("<!")) {
                // <!DOCTYPE ...> skipped
                int end = src.indexOf('>', pos);
                pos = end < 0 ? src.length() : end + 1;
                continue;
            }
            // Every other '<' starts an element, so a bare '<' in text, as in "a < b", reaches
            // parseElement and fails with "Expected identifier".
            if (src.charAt(pos) == '<') {
                out.add(parseElement());
                continue;
            }
            if (startsWith("{{")) {
                int close = src.indexOf("}}", pos + 2);
                if (close < 0) throw new TemplateException("Unterminated interpolation");
                String expr = src.substring(pos + 2, close).trim();
                out.add(new TemplateNode.Interpolation(expr));
                pos = close + 2;
                continue;
            }
            // text fragment up to next tag or interpolation
            int next = nextSpecial(pos);
            // Forces the cursor to advance by at least one character so the loop cannot stall on
            // the same position.
            if (next == pos) next++;
            String text = src.substring(pos, next);
            appendText(out, text);
            pos = next;
        }
        return out;
    }

    /** End of text fragment: the nearer of the next tag and the next interpolation start. */
    private int nextSpecial(int from) {
        // Example: in "ab {{x}} <p>", searching from 0 finds the tag at 9 and the mustache at 3,
        // so the text ends at 3.
        int tagStart = src.indexOf('<', from);
        int mustacheStart = src.indexOf("{{", from);
        if (tagStart < 0) tagStart = Integer.MAX_VALUE;
        if (mustacheStart < 0) mustacheStart = Integer.MAX_VALUE;
        int found = Math.min(tagStart, mustacheStart);
        // When neither marker remains, the text runs to the end of the source.
        return found == Integer.MAX_VALUE ? src.length() : found;
    }

    private void appendText(List<TemplateNode> out, String text) {
        // splits text into text fragments and interpolations
        int i = 0;
        // Example: "a{{ x }}b" yields Text "a", Interpolation "x", Text "b"; the expression is
        // trimmed.
        while (i < text.length()) {
            int open = text.indexOf("{{", i);
            if (open < 0) {
                String tail = text.substring(i);
                if (!tail.isEmpty()) out.add(new TemplateNode.Text(tail));
                return;
            }
            if (open > i) out.add(new TemplateNode.Text(text.substring(i, open)));
            int close = text.indexOf("}}", open + 2);
            if (close < 0) throw new TemplateException("Unterminated interpolation");
            String expr = text.substring(open + 2, close).trim();
            out.add(new TemplateNode.Interpolation(expr));
            i = close + 2;
        }
    }

    private TemplateNode.Element parseElement() {
        expect('<');
        // Tag names allow letters, digits and hyphens, so "j-include" is read whole.
        String tag = readIdent("-");
        TemplateNode.Element el = new TemplateNode.Element(tag);
        // attributes
        while (true) {
            skipWs();
            if (pos >= src.length()) throw new TemplateException("Unterminated tag <" + tag + ">");
            char c = src.charAt(pos);
            // The '/' may be followed only by whitespace and then '>'; "<img/>" returns an element
            // with no children and skips the void check.
            if (c == '/') {
                // self-closing
                pos++; skipWs(); expect('>');
                return el;
            }
            if (c == '>') {
                pos++;
                break;
            }
            parseAttribute(el);
        }
        if (VOID_ELEMENTS.contains(tag)) return el;
        // children
        el.children().addAll(parseNodes("</" + tag));
        // closing tag, if present
        if (startsWith("</")) {
            // The cursor is here because parseNodes stopped at "</". If the input ends first, the
            // element is returned without a close tag and without an error.
            pos += 2;
            String closeName = readIdent("-");
            if (!closeName.equals(tag)) {
                throw new TemplateException("Mismatched tag: opened <" + tag + ">, got </" + closeName + ">");
            }
            skipWs(); expect('>');
        }
        return el;
    }

    private void parseAttribute(TemplateNode.Element el) {
        // The name stops at whitespace, '=', '>' or '/', so prefixes such as '@', ':', '#', "v-"
        // and any dots stay in it for classifyAttribute.
        String name = readAttrName();
        // An attribute without '=', such as "disabled", gets an empty value.
        String value = "";
        skipWs();
        if (pos < src.length() && src.charAt(pos) == '=') {
            pos++; skipWs();
            value = readAttrValue();
        }
        classifyAttribute(el, name, value);
    }

    private void classifyAttribute(TemplateNode.Element el, String name, String value) {
        // The checks run in order and the first match wins, so an "@" or ":" prefix is tested
        // before the data-jv and "v-" forms.
        if (name.startsWith("@")) {
            parseEvent(el, name.substring(1), value);
            return;
        }
        if (name.startsWith(":")) {
            el.boundAttrs().put(name.substring(1), value);
            return;
        }
        if (name.startsWith("#")) {
            // Example: "#header" becomes Directive("slot", "header", [], value).
            el.directives().add(new TemplateNode.Directive("slot", name.substring(1), List.of(), value));
            return;
        }
        // data-jv-* shortcut syntaxes
        if (name.startsWith("data-jv-attr-")) {
            // Example: "data-jv-attr-title" binds the attribute "title".
            el.boundAttrs().put(name.substring("data-jv-attr-".length()), value);
            return;
        }
        if (name.startsWith("data-jv-bind-")) {
            el.boundAttrs().put(name.substring("data-jv-bind-".length()), value);
            return;
        }
        if (name.equals("data-jv-for")) { el.directives().add(new TemplateNode.Directive("for", "", List.of(), value)); return; }
        if (name.equals("data-jv-if")) { el.directives().add(new TemplateNode.Directive("if", "", List.of(), value)); return; }
        if (name.equals("data-jv-show")) { el.directives().add(new TemplateNode.Directive("show", "", List.of(), value)); return; }
        if (name.equals("data-jv-html")) { el.directives().add(new TemplateNode.Directive("html", "", List.of(), value)); return; }
        if (name.equals("data-jv-text")) { el.directives().add(new TemplateNode.Directive("text", "", List.of(), value)); return; }
        if (name.equals("data-jv-model")) { el.directives().add(new TemplateNode.Directive("model", "", List.of(), value)); return; }

        // A name not matched above and not starting with "v-" is stored as static, including any
        // other data-jv- name.
        if (!name.startsWith("v-")) {
            el.staticAttrs().put(name, value);
            return;
        }

        // v-name[:arg][.mods1.mods2...]
        String body = name.substring(2);
        // The argument stays null until it is stored; every branch below maps a missing argument
        // to "".
        String arg = null;
        List<String> mods = new ArrayList<>();
        int colon = body.indexOf(':');
        String dirName;
        if (colon < 0) {
            dirName = splitMods(body, mods);
        } else {
            dirName = splitMods(body.substring(0, colon), mods);
            // after ':' may be "arg.mod1.mod2"
            String rest = body.substring(colon + 1);
            // Example: "v-on:click.stop.prevent" gives dirName "on", arg "click" and mods [stop,
            // prevent]; modifiers placed before the colon are collected too, so "v-foo.a:b.c"
            // gives mods [a, c].
            arg = splitMods(rest, mods);
        }

        // v-bind:name → bound attribute; v-bind="obj" → "" (the renderer spreads the object)
        // v-on / v-on:click → event
        switch (dirName) {
            case "bind":
                // A plain v-bind="obj" is stored under the empty key.
                el.boundAttrs().put(arg == null ? "" : arg, value);
                break;
            case "on":
                parseEvent(el, arg == null ? "" : arg, value, mods);
                break;
            default:
                el.directives().add(new TemplateNode.Directive(dirName, arg == null ? "" : arg, mods, value));
        }
    }

    /**
     * Returns the part before the first dot and appends the dot-separated rest to mods; for
     * example, "a.b.c" returns "a" and adds [b, c].
     */
    private static String splitMods(String raw, List<String> mods) {
        int dot = raw.indexOf('.');
        if (dot < 0) return raw;
        mods.addAll(Arrays.asList(raw.substring(dot + 1).split("\\.")));
        return raw.substring(0, dot);
    }

    private void parseEvent(TemplateNode.Element el, String name, String value) {
        parseEvent(el, name, value, new ArrayList<>());
    }

    private void parseEvent(TemplateNode.Element el, String raw, String value, List<String> mods) {
        String evtName = splitMods(raw, mods);
        // The modifiers are copied into an unmodifiable list. A repeated event name replaces the
        // earlier binding in the map.
        el.events().put(evtName, new TemplateNode.EventBinding(value, List.copyOf(mods)));
    }

    // --- tokenizer ---
    private boolean startsWith(String s) {
        // regionMatches returns false instead of throwing when fewer characters remain than the
        // pattern needs.
        return src.regionMatches(pos, s, 0, s.length());
    }

    private void expect(char c) {
        if (pos < src.length() && src.charAt(pos) == c) { pos++; return; }
        throw new TemplateException("Expected '" + c + "' at " + pos);
    }

    private void skipWs() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    /**
     * The extra argument lists additional allowed characters; an empty match throws instead of
     * returning "".
     */
    private String readIdent(String extra) {
        int start = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isLetterOrDigit(c) || extra.indexOf(c) >= 0) pos++;
            else break;
        }
        if (start == pos) throw new TemplateException("Expected identifier at " + pos);
        return src.substring(start, pos);
    }

    private String readAttrName() {
        int start = pos;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/') break;
            pos++;
        }
        return src.substring(start, pos);
    }

    private String readAttrValue() {
        if (pos >= src.length()) return "";
        char q = src.charAt(pos);
        // An unquoted value stops only at whitespace or '>', so in "<a href=x/>" the value is "x/"
        // and the tag is not self-closing.
        if (q != '"' && q != '\'') {
            // unquoted value — till whitespace or end of tag
            int start = pos;
            while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)) && src.charAt(pos) != '>') pos++;
            return src.substring(start, pos);
        }
        pos++;
        int start = pos;
        while (pos < src.length() && src.charAt(pos) != q) pos++;
        String v = src.substring(start, pos);
        // The closing quote is skipped only if one was found.
        if (pos < src.length()) pos++;
        return v;
    }
}
