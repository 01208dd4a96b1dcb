package io.melsaren.template;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Alias definitions for the short paths used by {@link IncludeComponent}.
 * E.g. {@code components/foo} resolves to {@code components/foo.html}.
 *
 * <p>Default aliases:
 * <ul>
 *   <li>{@code components/X} → {@code components/X.html}</li>
 *   <li>{@code layouts/X} → {@code layouts/X.html}</li>
 *   <li>{@code pages/X} → {@code pages/X.html}</li>
 *   <li>{@code stores/X} → {@code stores/X.html}</li>
 *   <li>{@code boot/X} → {@code boot/X.html}</li>
 *   <li>{@code assets/X} → {@code assets/X.html}</li>
 * </ul>
 */
public final class TemplateAliases {
    /**
     * Insertion-ordered. Each default maps a prefix to itself, so only the suffix is added until
     * set() overrides a root.
     */
    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("components", "components");
        DEFAULTS.put("layouts", "layouts");
        DEFAULTS.put("pages", "pages");
        DEFAULTS.put("stores", "stores");
        DEFAULTS.put("boot", "boot");
        DEFAULTS.put("assets", "assets");
    }

    private final Map<String, String> aliases = new LinkedHashMap<>(DEFAULTS);

    /** Sets/overrides an alias. The {@code resourceRoot} is directory relative to the classpath. */
    public TemplateAliases set(String alias, String resourceRoot) {
        // One leading and one trailing slash are stripped from both, so "/ui/" and "ui" are the
        // same key. A null value becomes "".
        aliases.put(stripSlash(alias), stripSlash(resourceRoot));
        return this;
    }

    public boolean has(String alias) {
        return aliases.containsKey(stripSlash(alias));
    }

    /**
     * Resolves a short path ({@code components/foo}) to a full resource path
     * ({@code components/foo.html}). Paths without a known alias prefix only
     * get the {@code .html} suffix; {@code null} and empty input are returned
     * unchanged.
     */
    public String resolve(String src) {
        if (src == null || src.isEmpty()) return src;
        int slash = src.indexOf('/');
        // Without a slash only the suffix is added: "card" gives "card.html".
        if (slash < 0) return suffix(src);
        // Only the first segment is looked up. With set("components", "ui"), "components/a/b"
        // gives "ui/a/b.html".
        String prefix = src.substring(0, slash);
        String rest = src.substring(slash + 1);
        String root = aliases.get(prefix);
        if (root == null) return suffix(src);
        return suffix(root + "/" + rest);
    }

    private static String suffix(String s) {
        // Only ".html" and ".jvl" are kept as they are; "x.txt" becomes "x.txt.html".
        if (s.endsWith(".html") || s.endsWith(".jvl")) return s;
        return s + ".html";
    }

    private static String stripSlash(String s) {
        if (s == null) return "";
        if (s.startsWith("/")) s = s.substring(1);
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * Returns an immutable snapshot; later set() calls do not show in it.
     */
    public Map<String, String> all() { return Map.copyOf(aliases); }

    public static TemplateAliases defaults() { return new TemplateAliases(); }
}
