package io.melsaren.core.error;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Renders a full-screen error overlay HTML page from any
 *  {@link Throwable}, with the message, title and stack trace HTML-escaped. */
public final class ErrorOverlay {
    private ErrorOverlay() {}

    /**
     * error must not be null, because its stack trace is printed first. A null title falls back to
     * "Melsaren Error".
     */
    public static String render(Throwable error, String title) {
        StringWriter sw = new StringWriter();
        error.printStackTrace(new PrintWriter(sw));
        String stack = escape(sw.toString());
        // When there is no message, the exception's simple class name is shown instead.
        String message = escape(error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage());
        String safeTitle = escape(title == null ? "Melsaren Error" : title);
        // The title fills both the page title and the heading. Placeholders are filled in order:
        // title, title, message, stack.
        return """
            <!doctype html><html><head><meta charset="utf-8"><title>%s</title>
            <style>
              :root{color-scheme:dark;font-family:ui-monospace,Menlo,Consolas,monospace}
              body{margin:0;background:#1e1e1e;color:#eee}
              header{background:#7f1d1d;padding:16px 24px;border-bottom:2px solid #b91c1c}
              header h1{margin:0;font-size:18px;font-weight:600}
              header p{margin:4px 0 0;font-size:14px;opacity:.85}
              pre{margin:0;padding:24px;white-space:pre-wrap;font-size:13px;line-height:1.5}
            </style></head>
            <body>
              <header><h1>%s</h1><p>%s</p></header>
              <pre>%s</pre>
            </body></html>
            """.formatted(safeTitle, safeTitle, message, stack);
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added afterwards are not escaped a second time.
        // For example, "<" becomes "&lt;", not "&amp;lt;".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                                  .replace("\"", "&quot;");
    }
}
