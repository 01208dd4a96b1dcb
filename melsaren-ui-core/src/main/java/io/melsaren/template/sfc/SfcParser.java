/*
 * Splits component source into its template, code, client script, style and imports blocks in one
 * regex scan, parsing each opening tag's attributes into an ordered map. parse dispatches each
 * match by tag name. Template, code and style keep the last block seen, a script with lang="java"
 * also writes code, and other scripts and imports blocks are concatenated. The template body is
 * kept as text and not parsed.
 */
package io.melsaren.template.sfc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析 .sfc 文件为 SfcDocument。
 *
 * 设计：
 * - 以正则一次扫描找出所有顶层标签块（<template> / <code> / <script> / <style> / <imports>）。
 * - <script lang="java"> 仍作为 Java 代码 legacy 别名写入 code；普通 <script> 写入 clientScript。
 * - 正则是非贪婪匹配到第一个匹配的关闭标签；块内出现同名关闭标签会提前结束该块。
 * - 不解析 template 内容。
 */
public final class SfcParser {

    // <tag attrs>body</tag>，attrs 区用 ([^>]*)
    private static final Pattern BLOCK = Pattern.compile(
        "<(template|code|script|style|imports)([^>]*)>(.*?)</\\1\\s*>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    // 属性匹配：name="value" / name='value' / bareword 三选一
    private static final Pattern ATTR = Pattern.compile(
        "([a-zA-Z_:][\\w:.-]*)\\s*(?:=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");

    private SfcParser() {}

    public static SfcDocument parse(String source) {
        // A null source gives a document whose blocks are all empty rather than null, so every
        // has* check on the result returns false.
        if (source == null) return new SfcDocument("", "", "", "", "", Map.of(), Map.of(), Map.of(), Map.of(), Map.of());

        String template = "", code = "", style = "", clientScript = "", importsBlock = "";
        Map<String, String> tAttr = Map.of(), cAttr = Map.of(), styAttr = Map.of(), scriptAttr = Map.of();
        Map<String, String> importsAttr = Map.of();

        Matcher m = BLOCK.matcher(source);
        // Matches are found left to right and do not overlap, so a block nested inside another
        // matched block is not reached on its own.
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            String attrs = m.group(2) == null ? "" : m.group(2);
            // Bodies are trimmed, so surrounding blank lines do not count as content.
            String body = m.group(3) == null ? "" : m.group(3).trim();
            Map<String, String> parsedAttrs = parseAttrs(attrs);
            switch (name) {
                case "template" -> { template = body; tAttr = parsedAttrs; }
                case "code" -> { code = body; cAttr = parsedAttrs; }
                case "script" -> {
                    // Java scripts and code blocks share one slot: whichever comes last replaces
                    // both the code and its attributes.
                    if (isJavaScriptAlias(parsedAttrs)) {
                        code = body;
                        cAttr = parsedAttrs;
                    } else {
                        // Ordinary scripts accumulate, but only the last script's attributes are
                        // kept; imports work the same way.
                        clientScript = appendBlock(clientScript, body);
                        scriptAttr = parsedAttrs;
                    }
                }
                case "style" -> { style = body; styAttr = parsedAttrs; }
                case "imports" -> { importsBlock = appendBlock(importsBlock, body); importsAttr = parsedAttrs; }
                default -> { /* unknown block; ignored */ }
            }
        }
        return new SfcDocument(template, code, style, clientScript, importsBlock,
            tAttr, cAttr, styAttr, scriptAttr, importsAttr);
    }

    /**
     * Each attribute becomes a name and value in source order, and a bare attribute maps to "", so
     * ` scoped lang="ts"` gives {scoped="", lang="ts"}. A repeated name keeps its last value, and
     * names keep their original case.
     */
    private static Map<String, String> parseAttrs(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return out;
        Matcher m = ATTR.matcher(raw);
        while (m.find()) {
            String key = m.group(1);
            // The trailing "" makes a bare attribute map to an empty string instead of null.
            String value = firstNonNull(m.group(2), m.group(3), m.group(4), "");
            out.put(key, value);
        }
        return out;
    }

    private static String firstNonNull(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    private static boolean isJavaScriptAlias(Map<String, String> attrs) {
        String lang = attrs.get("lang");
        // Only the lower-case key "lang" is looked up, though its value is compared ignoring case.
        return lang != null && lang.equalsIgnoreCase("java");
    }

    private static String appendBlock(String existing, String body) {
        // Blank bodies are dropped, and a newline joins non-empty bodies so the previous block's
        // last line stays separate.
        if (body == null || body.isBlank()) return existing;
        if (existing == null || existing.isBlank()) return body;
        return existing + "\n" + body;
    }
}
