/*
 * Reads, edits and writes the project's melsaren.config.json. load parses the file with
 * Json.parseObject and copies each known key through the type-checked helpers object, text, bool
 * and strings, so a missing or wrongly typed value keeps the field's default. Commands change the
 * fields directly or through enableMode, addModule and setModuleEnabled, then call save, which
 * writes toJson's output. toJson rebuilds ordered maps and prints them with pretty, so the saved
 * key order is fixed whatever order the loaded file used. The static normalize and themeColor
 * helpers check raw command-line values before they are stored.
 */
package io.melsaren.cli;

import io.melsaren.runtime.json.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The model of melsaren.config.json at the project root. Fields are public to the package and
 * mutable because the commands edit them in place and then save. Keys missing from a loaded file
 * keep their defaults, so older or hand-written configs still load.
 */
final class MelsarenConfig {
    /**
     * Resolved against the project root by both load and save, so the config always sits directly
     * in that root.
     */
    static final String FILE_NAME = "melsaren.config.json";

    String appName = "";
    String sourcePackage = "app";
    String groupId = "app";
    String melsarenVersion = "";
    String pageFormat = "html";
    String mvcKind = "basic";
    String androidPackageId = "";
    String iosBundleId = "";
    /**
     * Fully qualified boot class names; create puts sourcePackage + ".boot.RouterBoot" here, so
     * sourcePackage "app" gives "app.boot.RouterBoot".
     */
    List<String> boot = new ArrayList<>();
    /** Keyed by kebab mode name, in the order the modes were enabled. */
    Map<String, ModeConfig> modes = new LinkedHashMap<>();
    /** Keyed by kebab module name, in the order the modules were added. */
    Map<String, ModuleConfig> modules = new LinkedHashMap<>();
    /**
     * Plugin names are matched exactly by isPluginEnabled, with no kebab normalisation.
     */
    List<String> plugins = new ArrayList<>();
    UiConfig ui = UiConfig.defaults();

    /**
     * Immutable; enabling or disabling replaces the map entry rather than editing it, and name
     * repeats the map key.
     */
    record ModeConfig(String name, boolean enabled) {
    }

    record ModuleConfig(String name, String className, boolean enabled) {
    }

    static final class UiConfig {
        /**
         * Defaults to false, so the UI stays off until a loaded file or a command sets it.
         */
        boolean enabled;
        String preset = "minimal";
        String darkMode = "auto";
        /**
         * Starts from the minimal preset so that theme keys absent from a loaded file keep these
         * colours.
         */
        ThemeConfig theme = ThemeConfig.minimal();
        FontsConfig fonts = new FontsConfig();
        IconsConfig icons = new IconsConfig();

        static UiConfig defaults() {
            return new UiConfig();
        }
    }

    static final class ThemeConfig {
        String primary;
        String secondary;
        String tertiary;
        String error;
        String radius;
        String density;
        /** Extra colour tokens (`ui theme color <name> <value>`), in insertion order. */
        Map<String, String> colors = new LinkedHashMap<>();

        /** The colours of the minimal preset. */
        static ThemeConfig minimal() {
            ThemeConfig theme = new ThemeConfig();
            theme.primary = "#0F766E";
            theme.secondary = "#475569";
            theme.tertiary = "#2563EB";
            theme.error = "#B91C1C";
            theme.radius = "sm";
            theme.density = "comfortable";
            return theme;
        }
    }

    static final class FontsConfig {
        /** "cdn" or "self-host". */
        String mode = "cdn";
        List<FontFamilyConfig> families = new ArrayList<>();
    }

    static final class FontFamilyConfig {
        String name;
        List<Integer> weights;

        /**
         * Weights are copied into a fresh list, so later edits to this family do not reach the
         * caller's list; a null weights list throws NullPointerException here.
         */
        FontFamilyConfig(String name, List<Integer> weights) {
            this.name = name;
            this.weights = new ArrayList<>(weights);
        }
    }

    static final class IconsConfig {
        String set = "material-symbols";
        /** "outlined", "rounded" or "sharp". */
        String style = "outlined";
        /** "cdn" or "self-host". */
        String mode = "cdn";
    }

    /** A new project config: the web mode is on and RouterBoot is the only boot class. */
    static MelsarenConfig create(String appName, String sourcePackage) {
        // Only appName and sourcePackage come from the caller; every other field keeps its
        // initialiser default.
        MelsarenConfig config = new MelsarenConfig();
        config.appName = appName;
        config.sourcePackage = sourcePackage;
        config.boot.add(sourcePackage + ".boot.RouterBoot");
        // Goes through enableMode so the key is the kebab form that isModeEnabled looks up.
        config.enableMode("web");
        return config;
    }

    /**
     * Throws CliException when the file is missing or not valid JSON; otherwise it never fails,
     * because every value of the wrong type falls back to a default.
     */
    static MelsarenConfig load(Path root) {
        Path file = root.resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) {
            throw new CliException("Could not read " + file + ": file not found. Run: melsaren create <app-name>");
        }
        Map<String, Object> json;
        try {
            json = Json.parseObject(FileSupport.read(file));
        } catch (IllegalArgumentException e) {
            throw new CliException("Could not read " + file + ": " + e.getMessage());
        }
        MelsarenConfig config = new MelsarenConfig();
        config.appName = text(json, "appName", config.appName);
        config.sourcePackage = text(json, "sourcePackage", config.sourcePackage);
        config.groupId = text(json, "groupId", config.groupId);
        config.melsarenVersion = text(json, "melsarenVersion", config.melsarenVersion);
        config.pageFormat = text(json, "pageFormat", config.pageFormat);
        config.mvcKind = text(json, "mvcKind", config.mvcKind);
        config.androidPackageId = text(json, "androidPackageId", config.androidPackageId);
        config.iosBundleId = text(json, "iosBundleId", config.iosBundleId);
        // Replaced wholesale: non-string entries are dropped and a missing key gives an empty
        // list, so a loaded file without "boot" has no boot class, unlike create.
        config.boot = strings(json.get("boot"));
        config.plugins = strings(json.get("plugins"));
        // Mode keys are stored as written, not kebab-normalised; an entry that is not an object,
        // or lacks a boolean "enabled", counts as enabled.
        for (Map.Entry<String, Object> mode : object(json.get("modes")).entrySet()) {
            boolean enabled = bool(object(mode.getValue()), "enabled", true);
            config.modes.put(mode.getKey(), new ModeConfig(mode.getKey(), enabled));
        }
        // A module without a string "className" gets "", and without a boolean "enabled" it is
        // enabled.
        for (Map.Entry<String, Object> module : object(json.get("modules")).entrySet()) {
            Map<String, Object> fields = object(module.getValue());
            config.modules.put(module.getKey(), new ModuleConfig(module.getKey(),
                    text(fields, "className", ""), bool(fields, "enabled", true)));
        }
        Map<String, Object> ui = object(json.get("ui"));
        config.ui.enabled = bool(ui, "enabled", config.ui.enabled);
        config.ui.preset = text(ui, "preset", config.ui.preset);
        config.ui.darkMode = text(ui, "darkMode", config.ui.darkMode);
        Map<String, Object> theme = object(ui.get("theme"));
        // Theme values from the file are written onto the minimal preset already held by
        // config.ui, key by key.
        ThemeConfig target = config.ui.theme;
        target.primary = text(theme, "primary", target.primary);
        target.secondary = text(theme, "secondary", target.secondary);
        target.tertiary = text(theme, "tertiary", target.tertiary);
        target.error = text(theme, "error", target.error);
        target.radius = text(theme, "radius", target.radius);
        target.density = text(theme, "density", target.density);
        // Only string colour values are kept; a number or object under "colors" is silently
        // skipped.
        for (Map.Entry<String, Object> color : object(theme.get("colors")).entrySet()) {
            if (color.getValue() instanceof String value) {
                target.colors.put(color.getKey(), value);
            }
        }
        Map<String, Object> fonts = object(ui.get("fonts"));
        config.ui.fonts.mode = text(fonts, "mode", config.ui.fonts.mode);
        // Families are appended to the initially empty list; a non-object item becomes an empty
        // map, giving name "Inter" with no weights.
        if (fonts.get("families") instanceof List<?> families) {
            for (Object item : families) {
                Map<String, Object> family = object(item);
                List<Integer> weights = new ArrayList<>();
                if (family.get("weights") instanceof List<?> values) {
                    for (Object value : values) {
                        // Any JSON number is accepted and truncated by intValue, so 400.7 becomes
                        // 400; strings such as "400" are skipped.
                        if (value instanceof Number number) {
                            weights.add(number.intValue());
                        }
                    }
                }
                config.ui.fonts.families.add(new FontFamilyConfig(text(family, "name", "Inter"), weights));
            }
        }
        Map<String, Object> icons = object(ui.get("icons"));
        config.ui.icons.set = text(icons, "set", config.ui.icons.set);
        config.ui.icons.style = text(icons, "style", config.ui.icons.style);
        config.ui.icons.mode = text(icons, "mode", config.ui.icons.mode);
        return config;
    }

    /**
     * Overwrites the whole file; fields this class does not model are not carried over from the
     * previous file.
     */
    void save(Path root) {
        FileSupport.write(root.resolve(FILE_NAME), toJson());
    }

    /** Pretty JSON with two-space indents and a trailing newline, keys in a fixed order. */
    String toJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("appName", appName);
        json.put("sourcePackage", sourcePackage);
        json.put("groupId", groupId);
        json.put("melsarenVersion", melsarenVersion);
        json.put("pageFormat", pageFormat);
        json.put("mvcKind", mvcKind);
        json.put("androidPackageId", androidPackageId);
        json.put("iosBundleId", iosBundleId);
        json.put("boot", boot);
        Map<String, Object> modeMap = new LinkedHashMap<>();
        for (ModeConfig mode : modes.values()) {
            // Only the enabled flag is written; the mode's name becomes the key, so it must match
            // the map key for a reload to give the same entry.
            modeMap.put(mode.name(), Map.of("enabled", mode.enabled()));
        }
        json.put("modes", modeMap);
        Map<String, Object> moduleMap = new LinkedHashMap<>();
        for (ModuleConfig module : modules.values()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("className", module.className());
            fields.put("enabled", module.enabled());
            moduleMap.put(module.name(), fields);
        }
        json.put("modules", moduleMap);
        json.put("plugins", plugins);
        Map<String, Object> uiMap = new LinkedHashMap<>();
        uiMap.put("enabled", ui.enabled);
        uiMap.put("preset", ui.preset);
        uiMap.put("darkMode", ui.darkMode);
        Map<String, Object> themeMap = new LinkedHashMap<>();
        themeMap.put("primary", ui.theme.primary);
        themeMap.put("secondary", ui.theme.secondary);
        themeMap.put("tertiary", ui.theme.tertiary);
        themeMap.put("error", ui.theme.error);
        themeMap.put("radius", ui.theme.radius);
        themeMap.put("density", ui.theme.density);
        // Written as the map itself; pretty walks it, so an empty colour map is printed as {}.
        themeMap.put("colors", ui.theme.colors);
        uiMap.put("theme", themeMap);
        List<Object> families = new ArrayList<>();
        for (FontFamilyConfig family : ui.fonts.families) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("name", family.name);
            fields.put("weights", family.weights);
            families.add(fields);
        }
        Map<String, Object> fontsMap = new LinkedHashMap<>();
        fontsMap.put("mode", ui.fonts.mode);
        fontsMap.put("families", families);
        uiMap.put("fonts", fontsMap);
        Map<String, Object> iconsMap = new LinkedHashMap<>();
        iconsMap.put("set", ui.icons.set);
        iconsMap.put("style", ui.icons.style);
        iconsMap.put("mode", ui.icons.mode);
        uiMap.put("icons", iconsMap);
        json.put("ui", uiMap);
        StringBuilder out = new StringBuilder();
        // Starts at an empty indent; pretty adds two spaces per nesting level.
        pretty(out, json, "");
        return out.append('\n').toString();
    }

    /** "jvl" for JVL projects, "html" for everything else. */
    String pageExtension() {
        // Any value other than exactly "jvl", including an unknown one, gives "html".
        return "jvl".equals(pageFormat) ? "jvl" : "html";
    }

    /** Adds the mode or turns it on again, keeping its place in the list. */
    void enableMode(String mode) {
        // Re-putting an existing key in the LinkedHashMap replaces its value but keeps the
        // insertion position.
        String key = NameStyle.kebab(mode);
        modes.put(key, new ModeConfig(key, true));
    }

    boolean isModeEnabled(String mode) {
        // Both a missing mode and a disabled one give false.
        ModeConfig config = modes.get(NameStyle.kebab(mode));
        return config != null && config.enabled();
    }

    boolean isPluginEnabled(String plugin) {
        // Unlike modes and modules, the plugin name is not kebab-normalised, so the case and
        // spelling must match what was stored.
        return plugins.contains(plugin);
    }

    /** Keyed by the kebab form, so `add module Billing` and `generate module billing` agree. */
    void addModule(String name, String className, boolean enabled) {
        String key = NameStyle.kebab(name);
        // Adding a name that already exists replaces its className and flag but keeps its position
        // in the map.
        modules.put(key, new ModuleConfig(key, className, enabled));
    }

    void setModuleEnabled(String name, boolean enabled) {
        String key = NameStyle.kebab(name);
        ModuleConfig module = modules.get(key);
        // Only known modules can be toggled; the error names the kebab key and the command that
        // creates it.
        if (module == null) {
            throw new CliException("Unknown module '" + key + "'. Run: melsaren generate module " + key);
        }
        // Rebuilds the record with the old className, since ModuleConfig is immutable.
        modules.put(key, new ModuleConfig(key, module.className(), enabled));
    }

    /** "html", "htm" or ".html" give "html"; "jvl" or ".jvl" give "jvl". */
    static String normalizeFormat(String raw) {
        // Example: " .HTM " trims and lowercases to ".htm", drops the dot to "htm", and returns
        // "html"; null becomes "" and is refused by the default branch.
        String format = raw == null ? "" : raw.trim().toLowerCase();
        if (format.startsWith(".")) {
            format = format.substring(1);
        }
        return switch (format) {
            case "jvl" -> "jvl";
            case "html", "htm" -> "html";
            default -> throw new CliException("Unknown page format '" + raw + "'. Use html or jvl.");
        };
    }

    static String normalizeMvcKind(String raw) {
        // Aliases fold to three stored values: "jwt" or "auth" give "secure", and "fabric" gives
        // "spring-fabric"; null or anything else throws.
        String kind = raw == null ? "" : NameStyle.kebab(raw);
        return switch (kind) {
            case "basic" -> "basic";
            case "secure", "auth", "jwt" -> "secure";
            case "spring-fabric", "springfabric", "fabric" -> "spring-fabric";
            default -> throw new CliException("Unknown --mvc-kind '" + raw + "'. Use basic, secure or spring-fabric.");
        };
    }

    /** The token name of a theme colour: kebab form without a leading "color-" ("--color-brand" gives "brand"). */
    static String themeColorName(String raw) {
        String name = NameStyle.kebab(raw);
        // Only one leading "color-" is removed after kebab conversion; a name without it is
        // returned unchanged.
        return name.startsWith("color-") ? name.substring("color-".length()) : name;
    }

    /** A trimmed CSS colour value; characters that would break out of a declaration are refused. */
    static String themeColorValue(String raw) {
        String value = raw == null ? "" : raw.trim();
        // Blank input and any of ; { } < > " anywhere in the value are refused; " red " is
        // returned as "red", while "red;x" throws.
        if (value.isEmpty() || value.matches(".*[;{}<>\"].*")) {
            throw new CliException("Theme color value must be a CSS color such as #7c3aed, got '" + raw + "'.");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        // Anything that is not a map, including null, gives an empty immutable map, so chained
        // lookups such as ui.get("theme") on a missing section simply fall back to defaults.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    private static String text(Map<String, Object> json, String key, String fallback) {
        // A null or wrongly typed value fails the instanceof test, so "appName": 5 keeps the
        // fallback.
        return json.get(key) instanceof String value ? value : fallback;
    }

    private static boolean bool(Map<String, Object> json, String key, boolean fallback) {
        return json.get(key) instanceof Boolean value ? value : fallback;
    }

    /**
     * Returns a new mutable list, so callers can add to it after load; non-string items are
     * dropped.
     */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String text) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    /** Objects and non-empty arrays of objects go one entry a line; scalar arrays stay on one line. */
    private static void pretty(StringBuilder out, Object value, String indent) {
        if (value instanceof Map<?, ?> map) {
            // Empty maps print inline as {} rather than as an empty block.
            if (map.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append("{\n");
            int i = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(indent).append("  \"").append(Json.escape(String.valueOf(entry.getKey()))).append("\": ");
                pretty(out, entry.getValue(), indent + "  ");
                // The pre-incremented counter is compared with the size, so only the last entry
                // omits the comma; {"a":1,"b":[2,3]} at indent "" gives the lines `  "a": 1,` and
                // `  "b": [2, 3]`.
                out.append(++i < map.size() ? ",\n" : "\n");
            }
            out.append(indent).append('}');
        } else if (value instanceof List<?> list && list.stream().anyMatch(item -> item instanceof Map)) {
            out.append("[\n");
            for (int i = 0; i < list.size(); i++) {
                out.append(indent).append("  ");
                pretty(out, list.get(i), indent + "  ");
                out.append(i + 1 < list.size() ? ",\n" : "\n");
            }
            out.append(indent).append(']');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                out.append(i == 0 ? "" : ", ").append(Json.write(list.get(i)));
            }
            out.append(']');
        } else {
            // Strings, numbers, booleans and null are rendered by Json.write.
            out.append(Json.write(value));
        }
    }
}
