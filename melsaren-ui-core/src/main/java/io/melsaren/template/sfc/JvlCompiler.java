package io.melsaren.template.sfc;

import io.melsaren.core.processor.A11yLinter;
import io.melsaren.template.TemplateException;
import io.melsaren.template.TemplateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles one .jvl file to an HTML fragment: the template markup as written (the data-jv-*
 * markers stay for the browser runtime; nothing is rendered here), each start tag marked with the
 * scoped-style attribute when the style is scoped, then the style block and the client script.
 * The code and imports blocks are not emitted. The template is checked with TemplateParser, whose
 * errors come back as line:column diagnostics of the .jvl file, and linted with A11yLinter, whose
 * findings are warnings.
 */
public final class JvlCompiler {

    public enum DiagnosticSeverity { ERROR, WARNING }

    /** line and column are 1-based positions in the .jvl source. */
    public record Diagnostic(DiagnosticSeverity severity, int line, int column, String message) {}

    /** html is written even when there are errors. */
    public record Output(String html, List<Diagnostic> diagnostics) {
        public boolean hasErrors() {
            return diagnostics.stream().anyMatch(d -> d.severity() == DiagnosticSeverity.ERROR);
        }

        public boolean hasDiagnostics() {
            return !diagnostics.isEmpty();
        }
    }

    private static final Pattern TEMPLATE_OPEN = Pattern.compile("<template\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern TEMPLATE_TAG = Pattern.compile("<(/?)template\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * An interpolation, or an element start tag's name and its attributes up to the ">" with quoted
     * values whole, so a "<" in either is not taken for a tag; "</x" and "<!" do not match.
     */
    private static final Pattern START_TAG = Pattern.compile(
            "\\{\\{.*?}}|<([A-Za-z][\\w-]*)((?:[^>\"']++|\"[^\"]*\"|'[^']*')*)", Pattern.DOTALL);
    private static final Pattern OFFSET = Pattern.compile(" at (\\d+)");

    private JvlCompiler() {}

    public static Output compile(String source) {
        String text = source == null ? "" : source;
        List<Diagnostic> diagnostics = new ArrayList<>();
        int[] range = templateRange(text);
        if (range == null) {
            diagnostics.add(new Diagnostic(DiagnosticSeverity.ERROR, 1, 1, "missing <template> block"));
            return new Output("", diagnostics);
        }
        String template = text.substring(range[0], range[1]);
        try {
            TemplateParser.parse(template);
            int firstLine = line(text, range[0]);
            for (A11yLinter.Warning warning : A11yLinter.lint(template)) {
                diagnostics.add(new Diagnostic(DiagnosticSeverity.WARNING, firstLine + warning.line() - 1, 1,
                        warning.message() + " [" + warning.rule() + "]"));
            }
        } catch (TemplateException e) {
            int offset = range[0] + errorOffset(template, e.getMessage());
            diagnostics.add(new Diagnostic(DiagnosticSeverity.ERROR, line(text, offset), column(text, offset),
                    e.getMessage()));
        }

        // Style, client script and their attributes come from SfcParser; only the template body is
        // taken from templateRange, because SfcParser ends it at the first nested </template>.
        SfcDocument doc = SfcParser.parse(text);
        StringBuilder html = new StringBuilder();
        if (doc.hasStyle() && doc.isStyleScoped()) {
            ScopedCss.Scoped scoped = ScopedCss.rewrite(doc.style(), text);
            html.append(START_TAG.matcher(template).replaceAll(m -> Matcher.quoteReplacement(
                    m.group(1) == null ? m.group() : "<" + m.group(1) + " " + scoped.attribute() + m.group(2))));
            html.append("\n<style ").append(scoped.attribute()).append(">\n").append(scoped.css()).append("\n</style>");
        } else {
            html.append(template);
            if (doc.hasStyle()) {
                html.append("\n<style>\n").append(doc.style()).append("\n</style>");
            }
        }
        if (doc.hasClientScript()) {
            html.append("\n<script>\n").append(doc.clientScript()).append("\n</script>");
        }
        html.append('\n');
        return new Output(html.toString(), diagnostics);
    }

    /**
     * Start and end of the trimmed body of the first top-level template block, counting nested
     * template elements (such as slot templates) so the body ends at the matching close tag; null
     * when there is no such block or its body is blank.
     */
    private static int[] templateRange(String text) {
        Matcher open = TEMPLATE_OPEN.matcher(text);
        if (!open.find()) return null;
        Matcher tags = TEMPLATE_TAG.matcher(text);
        tags.region(open.end(), text.length());
        int depth = 1;
        while (tags.find()) {
            depth += tags.group(1).isEmpty() ? 1 : -1;
            if (depth == 0) {
                int start = open.end();
                int end = tags.start();
                while (start < end && Character.isWhitespace(text.charAt(start))) start++;
                while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
                return start == end ? null : new int[] {start, end};
            }
        }
        return null;
    }

    /**
     * Where in the template a TemplateParser error happened. Messages with "at N" carry it. An
     * unterminated interpolation or tag runs to the end of input, so its start is reported. A
     * mismatched closing tag is found as the shortest prefix of the template that fails with the
     * same message, and the closing tag at its end is reported.
     */
    private static int errorOffset(String template, String message) {
        String text = message == null ? "" : message;
        Matcher at = OFFSET.matcher(text);
        if (at.find()) {
            return Math.min(Integer.parseInt(at.group(1)), template.length());
        }
        if (text.startsWith("Unterminated interpolation")) {
            int lastClose = template.lastIndexOf("}}");
            return Math.max(template.indexOf("{{", lastClose < 0 ? 0 : lastClose + 2), 0);
        }
        if (text.startsWith("Unterminated tag <")) {
            String tag = text.substring("Unterminated tag ".length(), text.length() - 1);
            return Math.max(template.lastIndexOf(tag), 0);
        }
        int lo = 0;
        int hi = template.length();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (text.equals(failure(template.substring(0, mid)))) hi = mid;
            else lo = mid + 1;
        }
        return Math.max(template.lastIndexOf("</", lo), 0);
    }

    private static String failure(String template) {
        try {
            TemplateParser.parse(template);
            return null;
        } catch (TemplateException e) {
            return e.getMessage();
        }
    }

    private static int line(String text, int offset) {
        int line = 1;
        for (int i = 0; i < offset; i++) {
            if (text.charAt(i) == '\n') line++;
        }
        return line;
    }

    private static int column(String text, int offset) {
        return offset - (text.lastIndexOf('\n', offset - 1) + 1) + 1;
    }
}
