package io.melsaren.ui.core;

/**
 * Escapes text for HTML element content and attribute values.
 */
public final class HtmlEscaper {
    private HtmlEscaper() {
    }

    /**
     * Replaces &amp; first, then &lt; &gt; &quot; and &#39;; null gives an empty string.
     */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
