/*
 * Keeps the root-relative paths of the framework stylesheets and turns them into HTML link tags.
 * DEFAULT_STYLESHEETS fixes which sheets are linked and in what order. stylesheetLinks maps each
 * of those paths through linkTag, which escapes the path with escapeAttr before placing it inside
 * a double-quoted href.
 */
package io.melsaren.ui.css;

import java.util.List;

/**
 * Central registry for Melsaren UI CSS asset paths.
 */
public final class MelsarenCss {
    public static final String FRAMEWORK_PATH = "/styles/melsaren-ui.css";
    public static final String THEME_PATH = "/styles/melsaren-theme.css";
    public static final String ICONS_PATH = "/styles/melsaren-icons.css";
    public static final String FONTS_PATH = "/styles/melsaren-fonts.css";
    public static final String ANIMATIONS_PATH = "/styles/melsaren-animations.css";
    public static final String UTILITIES_PATH = "/styles/melsaren-utilities.css";
    /**
     * Unlike the other constants, this is a project-relative source location rather than a
     * root-relative URL, and it is not in DEFAULT_STYLESHEETS, so stylesheetLinks emits no tag for
     * it.
     */
    public static final String UI_VARIABLES_SOURCE = "src/main/resources/styles/melsaren-ui.variables.scss";

    /**
     * The list order is the order of the emitted link tags: utilities come right after the theme,
     * ahead of icons, fonts and animations.
     */
    public static final List<String> DEFAULT_STYLESHEETS = List.of(
        FRAMEWORK_PATH,
        THEME_PATH,
        UTILITIES_PATH,
        ICONS_PATH,
        FONTS_PATH,
        ANIMATIONS_PATH
    );

    /**
     * Names of the helper groups covered by the framework CSS.
     */
    public static final List<String> HELPER_GROUPS = List.of(
        "spacing",
        "flex-grid",
        "responsive-flex-addon",
        "typography",
        "melsaren-color-palette",
        "sass-scss-variables",
        "visibility",
        "positioning",
        "sizing",
        "body-platform",
        "elevation",
        "transitions",
        "animations",
        "component-classes",
        "directive-classes",
        "plugin-classes"
    );

    private MelsarenCss() {
    }

    /**
     * A null path becomes an empty href, because escapeAttr maps null to "".
     */
    public static String linkTag(String path) {
        return "<link rel=\"stylesheet\" href=\"" + escapeAttr(path) + "\">";
    }

    public static String stylesheetLinks() {
        // Joins the tags with no separator, starting from "", so the output is six back-to-back
        // tags beginning with the one whose href is /styles/melsaren-ui.css.
        return DEFAULT_STYLESHEETS.stream().map(MelsarenCss::linkTag).reduce("", String::concat);
    }

    /**
     * "&" must be replaced first, otherwise the entities added by later replacements would be
     * escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
     */
    private static String escapeAttr(String value) {
        return value == null ? "" : value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
            .replace("<", "&lt;")
            .replace(">", "&gt;");
    }
}
