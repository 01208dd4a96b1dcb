package io.melsaren.core.processor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accessibility linter: a small set of HTML-level rules over rendered
 * template output. It only reports warnings.
 *
 * <p>Rules:
 * <ul>
 *   <li>{@code img-alt} — {@code <img>} must have an {@code alt}.</li>
 *   <li>{@code button-name} — icon-only {@code <button>} needs aria-label.</li>
 *   <li>{@code input-label} — {@code <input>} needs an id (for a label) or aria-label.</li>
 * </ul>
 */
public final class A11yLinter {

    /**
     * Reported lint finding. line is 1-based and points at the line where the offending tag
     * starts.
     */
    public record Warning(String rule, String message, int line) {}

    private static final Pattern IMG    = Pattern.compile("<img\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * DOTALL with the lazy .*? lets a button's content span lines, while each match still stops at
     * the first closing tag after the opening one.
     */
    private static final Pattern BUTTON = Pattern.compile("<button\\b([^>]*)>(.*?)</button>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern INPUT  = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

    private A11yLinter() {}

    public static List<Warning> lint(String html) {
        List<Warning> out = new ArrayList<>();
        // Null or empty input gives an empty, modifiable list rather than an error.
        if (html == null || html.isEmpty()) return out;

        // img-alt
        Matcher m = IMG.matcher(html);
        while (m.find()) {
            // Lowercased so that ALT=, Alt= and alt= all count for the substring checks below.
            String attrs = m.group(1).toLowerCase();
            if (!attrs.contains("alt=")) {
                out.add(new Warning("img-alt", "<img> must have an alt attribute", lineOf(html, m.start())));
            }
        }

        // button-name
        m = BUTTON.matcher(html);
        while (m.find()) {
            // Inner tags are stripped before the emptiness test, so a button holding only an svg
            // or i element counts as having no text.
            String content = m.group(2).replaceAll("<[^>]+>", "").trim();
            String attrs = m.group(1).toLowerCase();
            if (content.isEmpty() && !attrs.contains("aria-label=") && !attrs.contains("aria-labelledby=")) {
                out.add(new Warning("button-name", "icon-only <button> must have aria-label",
                        lineOf(html, m.start())));
            }
        }

        // input-label — a crude check: any non-hidden <input> with neither an id
        // (for a <label for=id>) nor an aria-label / aria-labelledby warns.
        m = INPUT.matcher(html);
        while (m.find()) {
            String attrs = m.group(1).toLowerCase();
            // Hidden inputs have no visible label, so they are exempt.
            boolean hidden = attrs.contains("type=\"hidden\"") || attrs.contains("type='hidden'");
            if (hidden) continue;
            if (!attrs.contains("aria-label=") && !attrs.contains("aria-labelledby=") && !attrs.contains("id=")) {
                out.add(new Warning("input-label", "<input> needs an id (for label) or aria-label",
                        lineOf(html, m.start())));
            }
        }

        return out;
    }

    /**
     * Counts newlines before idx. An idx just after two newlines gives 3, and an idx past the end
     * counts every newline in s.
     */
    private static int lineOf(String s, int idx) {
        int line = 1;
        for (int i = 0; i < idx && i < s.length(); i++) {
            if (s.charAt(i) == '\n') line++;
        }
        return line;
    }
}
