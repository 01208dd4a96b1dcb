/*
 * Scopes a component's stylesheet by adding an attribute selector, built from a six-hex-digit
 * hash, to every rule selector, and returns that attribute name together with the rewritten CSS.
 * rewrite hashes the input and passes the whole text to rewriteBlock. rewriteBlock walks the text
 * rule by rule, uses matchBrace to find where each block ends, and recurses into grouping
 * at-rules. It copies keyframe-like at-rules and all declaration bodies unchanged. prefixSelectors
 * adds the attribute to each comma-separated selector, using pseudoElementStart to keep it ahead
 * of any pseudo-element.
 */
package io.melsaren.template.sfc;

import java.security.MessageDigest;

/**
 * 轻量 style scoped 转换。
 *
 * 目标：对 <style scoped> 的 CSS 每条顶层选择器追加一个唯一属性选择器
 * `[data-jvl-xxxxxx]`，保证该组件的 CSS 不会污染页面其他 SFC。
 *
 * 支持：
 * - 普通选择器 .a / div > span / #id 等
 * - 嵌套的 at-rule（@media / @supports / @container / @layer）：递归改写分组内的选择器
 * - 关键帧块（@keyframes / @font-face 等 prelude 不是选择器的 at-rule）：原样输出，不改写
 */
public final class ScopedCss {

    /** 改写结果：作用域属性名与改写后的 CSS。*/
    public record Scoped(String attribute, String css) {}

    private ScopedCss() {}

    public static Scoped rewrite(String css, String sourceForHash) {
        // The hash comes from sourceForHash when given, otherwise from the CSS itself, so the same
        // source always yields the same attribute; a null CSS with no source hashes the empty
        // string.
        String hash = hash6(sourceForHash == null ? (css == null ? "" : css) : sourceForHash);
        String attr = "data-jvl-" + hash;
        // Blank input still returns the attribute, so callers get a name to tag markup with even
        // when there is no CSS to emit.
        if (css == null || css.isBlank()) return new Scoped(attr, "");
        StringBuilder out = new StringBuilder(css.length() + 64);
        rewriteBlock(css, 0, css.length(), attr, out);
        return new Scoped(attr, out.toString());
    }

    /**
     * Copies css[start, end) into out, rewriting selectors on the way; whitespace between rules is
     * kept as is, and a tail with no '{' or with an unbalanced brace is copied verbatim and ends
     * the scan.
     */
    private static void rewriteBlock(String css, int start, int end, String attr, StringBuilder out) {
        int i = start;
        while (i < end) {
            int prefixStart = i;
            // 收集空白
            while (i < end && Character.isWhitespace(css.charAt(i))) i++;
            if (i > prefixStart) out.append(css, prefixStart, i);
            if (i >= end) break;

            char c = css.charAt(i);
            if (c == '@') {
                // at-rule：找到块或 ; 结束
                int headerStart = i;
                int j = i;
                while (j < end && css.charAt(j) != '{' && css.charAt(j) != ';') j++;
                if (j >= end) {
                    out.append(css, headerStart, end);
                    return;
                }
                if (css.charAt(j) == ';') {
                    out.append(css, headerStart, j + 1);
                    i = j + 1;
                    continue;
                }
                String header = css.substring(headerStart, j).trim();
                int bodyStart = j + 1;
                int bodyEnd = matchBrace(css, j, end);
                if (bodyEnd < 0) { out.append(css, headerStart, end); return; }
                out.append(css, headerStart, bodyStart); // header + {
                // Only the at-rule name before the first space is checked. "@media (max-width:
                // 600px)" yields "@media", so its inner rules are recursed into and scoped, while
                // "@keyframes spin" keeps frame selectors such as 0% and to untouched.
                if (isKeyframesAtRule(header)) {
                    out.append(css, bodyStart, bodyEnd);
                } else {
                    rewriteBlock(css, bodyStart, bodyEnd, attr, out);
                }
                // The closing brace is written here because bodyEnd points at it and i resumes
                // just past it.
                out.append('}');
                i = bodyEnd + 1;
                continue;
            }
            // 普通规则：选择器 { body }
            int selStart = i;
            int j = i;
            while (j < end && css.charAt(j) != '{') j++;
            if (j >= end) { out.append(css, selStart, end); return; }
            // Everything from the end of the previous rule up to '{' is the selector list;
            // prefixSelectors trims each entry, so ".a , .b {" becomes
            // ".a[data-jvl-x],.b[data-jvl-x]{".
            String selectors = css.substring(selStart, j);
            int bodyStart = j + 1;
            int bodyEnd = matchBrace(css, j, end);
            if (bodyEnd < 0) { out.append(css, selStart, end); return; }
            out.append(prefixSelectors(selectors, attr));
            out.append('{');
            // Declaration bodies are not inspected, so rules nested inside a plain rule are not
            // scoped.
            out.append(css, bodyStart, bodyEnd);
            out.append('}');
            i = bodyEnd + 1;
        }
    }

    /**
     * Compares case-insensitively against at-rules whose prelude is not a selector list; the name
     * ends only at the first space, so a name followed directly by '(' or a tab matches none of
     * them.
     */
    private static boolean isKeyframesAtRule(String header) {
        int sp = header.indexOf(' ');
        String name = (sp < 0 ? header : header.substring(0, sp)).toLowerCase();
        return name.equals("@keyframes") || name.equals("@-webkit-keyframes")
            || name.equals("@-moz-keyframes") || name.equals("@-o-keyframes")
            || name.equals("@font-face") || name.equals("@page")
            || name.equals("@counter-style") || name.equals("@property");
    }

    /** 找到与 [openBrace] 匹配的 closing '}'，深度计数避免误判。*/
    private static int matchBrace(String css, int openBrace, int end) {
        // Counting starts at the opening brace itself, so depth is 1 right after it; for "{a{b}c}"
        // depth goes 1, 2, 1, 0 and index 6 is returned, and -1 means no match before end. Braces
        // inside strings or comments are counted like any others.
        int depth = 0;
        for (int k = openBrace; k < end; k++) {
            char ch = css.charAt(k);
            if (ch == '{') depth++;
            else if (ch == '}') {
                depth--;
                if (depth == 0) return k;
            }
        }
        return -1;
    }

    /**
     * The attribute is appended to the end of each comma-separated selector, placed before a
     * trailing pseudo-element when there is one. For example, "a, .b >
     * c" becomes "a[data-jvl-x],.b > c[data-jvl-x]". Empty parts add nothing but still keep their
     * comma.
     */
    private static String prefixSelectors(String selectorList, String attr) {
        StringBuilder sb = new StringBuilder();
        String[] parts = selectorList.split(",");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) sb.append(',');
            String sel = parts[i].trim();
            if (sel.isEmpty()) continue;
            int p = pseudoElementStart(sel);
            sb.append(sel, 0, p).append('[').append(attr).append(']').append(sel, p, sel.length());
        }
        return sb.toString();
    }

    /** Index where a pseudo-element starts in the selector, or its length when there is none. */
    private static int pseudoElementStart(String sel) {
        // A double colon is used wherever it occurs, so "a:hover::after" splits at index 7 and
        // becomes "a:hover[attr]::after"; the four single-colon pseudo-elements are recognised
        // only at the end, e.g. "p:before" becomes "p[attr]:before".
        int idx = sel.indexOf("::");
        if (idx >= 0) return idx;
        String lower = sel.toLowerCase();
        for (String p : new String[] {":before", ":after", ":first-line", ":first-letter"}) {
            if (lower.endsWith(p)) return sel.length() - p.length();
        }
        return sel.length();
    }

    /**
     * Takes the first three bytes of the SHA-1 digest of the input's default-charset bytes, each
     * formatted as two lowercase hex digits, giving six characters.
     */
    private static String hash6(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] bytes = md.digest(input.getBytes());
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 3; i++) hex.append(String.format("%02x", bytes[i]));
            return hex.toString();
        } catch (Exception e) {
            // If the digest cannot be obtained, falls back to the low 24 bits of String.hashCode
            // in hex, which has no zero padding and so may be shorter than six digits.
            return Integer.toHexString(input.hashCode() & 0xFFFFFF);
        }
    }
}
