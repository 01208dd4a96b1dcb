/*
 * Applies UI changes to a project: it mutates the in-memory MelsarenConfig, regenerates stylesheet
 * and JSON catalog files from it, and patches pom.xml and index.html in place. Most public methods
 * follow one order: set config fields, call writeAssets so the generated files reflect them, then
 * add the dependency or stylesheet links only if they are absent. Nothing here saves the config,
 * so callers must call save afterwards. The pom and HTML edits are plain string searches, so they
 * rely on literal tag spellings with no attributes.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class UiScaffolder {
  private UiScaffolder() {
  }

  /**
   * Assets are written before links are added, so each stylesheet exists once index.html points to
   * it. Each new link goes just above the app.css line, so a fresh install ends up with fonts,
   * theme, ui, utilities, icons, animations, then app.css. A repeated install adds nothing.
   */
  static void install(Path root, MelsarenConfig config) {
    config.ui.enabled = true;
    writeAssets(root, config);
    ensureUiDependency(root);
    ensureStyleLink(root, "/styles/melsaren-fonts.css");
    ensureStyleLink(root, "/styles/melsaren-theme.css");
    ensureStyleLink(root, "/styles/melsaren-ui.css");
    ensureStyleLink(root, "/styles/melsaren-utilities.css");
    ensureStyleLink(root, "/styles/melsaren-icons.css");
    ensureStyleLink(root, "/styles/melsaren-animations.css");
  }

  static void installAnimations(Path root, MelsarenConfig config) {
    config.ui.enabled = true;
    // Only the animation stylesheet is written here, not the full set that writeAssets produces.
    FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-animations.css"), Templates.animationCss());
    ensureUiDependency(root);
    ensureStyleLink(root, "/styles/melsaren-animations.css");
  }

  /**
   * This only clears the flag; generated files, the pom dependency and the index.html links stay
   * in place.
   */
  static void remove(MelsarenConfig config) {
    config.ui.enabled = false;
  }

  static void applyPreset(Path root, MelsarenConfig config, String preset) {
    config.ui.enabled = true;
    // A null preset becomes `minimal`, and names are lowercased with underscores turned into
    // dashes. `MATERIAL_3` becomes `material-3`, which matches no case and therefore falls to the
    // minimal default.
    String key = preset == null ? "minimal" : preset.toLowerCase().replace("_", "-");
    switch (key) {
      case "material", "material3" -> {
        config.ui.preset = "material3";
        config.ui.theme.primary = "#6750A4";
        config.ui.theme.secondary = "#625B71";
        config.ui.theme.tertiary = "#7D5260";
        config.ui.theme.error = "#B3261E";
        config.ui.theme.radius = "md";
        config.ui.theme.density = "comfortable";
        // Only the material preset touches fonts and icons; the other presets keep whatever font
        // and icon settings already exist. This replaces only the first font family and leaves the
        // rest.
        setFirstFont(config, "Roboto", List.of(400, 500, 700));
        config.ui.icons.set = "material-symbols";
        config.ui.icons.style = "rounded";
        config.ui.icons.mode = "cdn";
      }
      case "enterprise" -> {
        config.ui.preset = "enterprise";
        config.ui.theme.primary = "#1D4ED8";
        config.ui.theme.secondary = "#334155";
        config.ui.theme.tertiary = "#047857";
        config.ui.theme.error = "#B91C1C";
        config.ui.theme.radius = "xs";
        config.ui.theme.density = "dense";
      }
      case "nextera" -> {
        config.ui.preset = "nextera";
        config.ui.theme.primary = "#0F766E";
        config.ui.theme.secondary = "#4338CA";
        config.ui.theme.tertiary = "#BE185D";
        config.ui.theme.error = "#B91C1C";
        config.ui.theme.radius = "md";
        config.ui.theme.density = "comfortable";
      }
      default -> {
        config.ui.preset = "minimal";
        config.ui.theme.primary = "#0F766E";
        config.ui.theme.secondary = "#475569";
        config.ui.theme.tertiary = "#2563EB";
        config.ui.theme.error = "#B91C1C";
        config.ui.theme.radius = "sm";
        config.ui.theme.density = "comfortable";
      }
    }
    // Ending with install makes every preset enable the UI, regenerate assets and ensure the
    // dependency and links.
    install(root, config);
  }

  static void setDarkMode(Path root, MelsarenConfig config, String mode) {
    // A null mode means `auto`. Lowercasing makes the check case-insensitive, and the flag stays
    // as it was.
    String key = mode == null ? "auto" : mode.toLowerCase();
    if (!List.of("auto", "light", "dark").contains(key)) {
      throw new CliException("Theme mode must be auto, light, or dark.");
    }
    config.ui.darkMode = key;
    writeAssets(root, config);
  }

  static void createTheme(Path root, MelsarenConfig config, String name) {
    // The name is kebab-cased for both the file name and the theme's content, which is built from
    // the current UI config. The config itself is left unchanged.
    Path theme = FileSupport.melsarenPath(root).resolve("ui/themes/" + NameStyle.kebab(name) + ".json");
    FileSupport.write(theme, Templates.themeJson(NameStyle.kebab(name), config.ui));
  }

  static void setThemeColor(Path root, MelsarenConfig config, String name, String value) {
    String token = MelsarenConfig.themeColorName(name);
    // Both the token and the value pass through MelsarenConfig helpers; put replaces any earlier
    // value stored under the same token.
    config.ui.theme.colors.put(token, MelsarenConfig.themeColorValue(value));
    install(root, config);
  }

  static void addIconSet(Path root, MelsarenConfig config, String set) {
    config.ui.enabled = true;
    // The set name is kebab-cased once and reused as the folder name. The README is only created
    // when absent, so existing files there are kept.
    config.ui.icons.set = NameStyle.kebab(set);
    writeAssets(root, config);
    ensureStyleLink(root, "/styles/melsaren-icons.css");
    FileSupport.writeIfMissing(FileSupport.resourcesPath(root).resolve("icons/" + config.ui.icons.set + "/README.md"),
        "# " + config.ui.icons.set + "\n\nPlace self-hosted icon font or SVG files here.\n");
  }

  static void setIconStyle(Path root, MelsarenConfig config, String style) {
    String key = NameStyle.kebab(style);
    // Stripping the prefix lets `material-symbols-outlined` be accepted as `outlined` before the
    // three-value check.
    if (key.startsWith("material-symbols-")) {
      key = key.substring("material-symbols-".length());
    }
    if (!List.of("outlined", "rounded", "sharp").contains(key)) {
      throw new CliException("Icon style must be outlined, rounded, or sharp.");
    }
    config.ui.icons.style = key;
    writeAssets(root, config);
  }

  static void addFont(Path root, MelsarenConfig config, String family, List<Integer> weights, boolean selfHost) {
    config.ui.enabled = true;
    // The selfHost flag can only switch the mode to self-host, never back. A project already in
    // self-host mode therefore gets a font README even when selfHost is false.
    config.ui.fonts.mode = selfHost ? "self-host" : config.ui.fonts.mode;
    upsertFont(config, family, weights);
    writeAssets(root, config);
    ensureStyleLink(root, "/styles/melsaren-fonts.css");
    if ("self-host".equals(config.ui.fonts.mode)) {
      FileSupport.writeIfMissing(FileSupport.resourcesPath(root).resolve("fonts/" + NameStyle.kebab(family) + "/README.md"),
          Templates.fontReadme(family));
    }
  }

  /**
   * Weights are fixed at 400, 500 and 700; the UI flag and the stylesheet links are left alone.
   */
  static void setFont(Path root, MelsarenConfig config, String family) {
    setFirstFont(config, family, List.of(400, 500, 700));
    writeAssets(root, config);
  }

  static void selfHostFonts(Path root, MelsarenConfig config) {
    config.ui.fonts.mode = "self-host";
    // One README is created per configured family, and only where none exists yet.
    for (MelsarenConfig.FontFamilyConfig family : config.ui.fonts.families) {
      FileSupport.writeIfMissing(FileSupport.resourcesPath(root).resolve("fonts/" + NameStyle.kebab(family.name) + "/README.md"),
          Templates.fontReadme(family.name));
    }
    writeAssets(root, config);
  }

  static void writeAssets(Path root, MelsarenConfig config) {
    // Eleven files are written on every call. Only the theme, icon and font templates take
    // config.ui; the rest do not depend on config.
    FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-ui.css"), Templates.uiCss());
    FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-utilities.css"), Templates.utilitiesCss());
    FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-ui.variables.scss"), Templates.uiVariablesScss());
    FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-theme.css"), Templates.themeCss(config.ui));
  FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-icons.css"), Templates.iconCss(config.ui));
  FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-fonts.css"), Templates.fontCss(config.ui));
  FileSupport.write(FileSupport.resourcesPath(root).resolve("styles/melsaren-animations.css"), Templates.animationCss());
  FileSupport.write(FileSupport.melsarenPath(root).resolve("ui/components.json"), Templates.componentCatalogJson());
  FileSupport.write(FileSupport.melsarenPath(root).resolve("ui/directives.json"), Templates.directiveCatalogJson());
  FileSupport.write(FileSupport.melsarenPath(root).resolve("ui/plugins.json"), Templates.pluginCatalogJson());
  FileSupport.write(FileSupport.melsarenPath(root).resolve("ui/utils.json"), Templates.utilityCatalogJson());
  }

  static List<Integer> parseWeights(String raw) {
    List<Integer> weights = new ArrayList<>();
    // Null or blank input falls back to the defaults, and empty parts are skipped. `300,,600`
    // gives [300, 600], while `,,` yields nothing and also falls back to the defaults. A
    // non-integer part throws, naming the trimmed text.
    String source = raw == null || raw.isBlank() ? "400,500,700" : raw;
    for (String part : source.split(",")) {
      if (!part.isBlank()) {
        try {
          weights.add(Integer.parseInt(part.trim()));
        } catch (NumberFormatException e) {
          throw new CliException("Invalid font weight: " + part.trim());
        }
      }
    }
    return weights.isEmpty() ? List.of(400, 500, 700) : weights;
  }

  private static void upsertFont(MelsarenConfig config, String family, List<Integer> weights) {
    for (MelsarenConfig.FontFamilyConfig existing : config.ui.fonts.families) {
      // Families are matched case-insensitively, so `roboto` updates an existing `Roboto` entry
      // instead of adding a second one.
      if (existing.name.equalsIgnoreCase(family)) {
        existing.weights = new ArrayList<>(weights);
        return;
      }
    }
    config.ui.fonts.families.add(new MelsarenConfig.FontFamilyConfig(family, weights));
  }

  private static void setFirstFont(MelsarenConfig config, String family, List<Integer> weights) {
    if (config.ui.fonts.families.isEmpty()) {
      config.ui.fonts.families.add(new MelsarenConfig.FontFamilyConfig(family, weights));
      return;
    }
    config.ui.fonts.families.set(0, new MelsarenConfig.FontFamilyConfig(family, weights));
  }

  private static void ensureUiDependency(Path root) {
    Path pom = root.resolve("pom.xml");
    String xml = FileSupport.read(pom);
    // Any occurrence of the artifactId counts as present, except one inside `dependencyManagement`.
    if (withoutDependencyManagement(xml).contains("<artifactId>melsaren-ui</artifactId>")) {
      return;
    }
    String dependency = """

            <dependency>
              <groupId>one.nextera.openat.melsaren</groupId>
              <artifactId>melsaren-ui</artifactId>
            </dependency>
        """;
    // Positions are found in the original text rather than the stripped copy, so the splice
    // offsets match the file being rewritten.
    int dependenciesEnd = projectDependenciesEnd(xml);
    if (dependenciesEnd < 0) {
      throw new CliException("Could not add melsaren-ui dependency because pom.xml has no dependencies section.");
    }
    FileSupport.write(pom, xml.substring(0, dependenciesEnd) + dependency + xml.substring(dependenciesEnd));
  }

  static String withoutDependencyManagement(String xml) {
    // Only the first opening tag and the first closing tag are used. If either is missing, or the
    // closing tag comes first, the text is returned unchanged.
    int start = xml.indexOf("<dependencyManagement>");
    int end = xml.indexOf("</dependencyManagement>");
    if (start < 0 || end < start) return xml;
    return xml.substring(0, start) + xml.substring(end + "</dependencyManagement>".length());
  }

  static int projectDependenciesEnd(String xml) {
    // Skipping any `</dependencies>` nested in `dependencyManagement`, `build` or `profiles` leaves
    // the project-level one.
    int end = xml.indexOf("</dependencies>");
    while (end >= 0 && (isInside(xml, end, "dependencyManagement") || isInside(xml, end, "build")
        || isInside(xml, end, "profiles"))) {
      end = xml.indexOf("</dependencies>", end + 1);
    }
    // This returns -1 when there is no `</dependencies>` at all or every occurrence is nested.
    return end;
  }

  private static boolean isInside(String xml, int index, String tag) {
    // A tag encloses the index when its last opening before that point comes after its last
    // closing. For `<build>…</dependencies>` with no `</build>` in between, the opening index
    // exceeds -1, so the result is true.
    return xml.lastIndexOf("<" + tag + ">", index) > xml.lastIndexOf("</" + tag + ">", index);
  }

  private static void ensureStyleLink(Path root, String href) {
    Path index = FileSupport.resourcesPath(root).resolve("index.html");
    String html = FileSupport.read(index);
    // The check matches the exact quoted href, so a link written with other quoting is not
    // recognized and would be added again.
    if (html.contains("href=\"" + href + "\"")) {
      return;
    }
    String link = "    <link rel=\"stylesheet\" href=\"" + href + "\">\n";
    int appStyleHref = html.indexOf("href=\"/styles/app.css\"");
    if (appStyleHref >= 0) {
      int lineStart = html.lastIndexOf('\n', appStyleHref);
      // When app.css is on the first line, no newline precedes it and the link is inserted at
      // offset 0.
      lineStart = lineStart >= 0 ? lineStart + 1 : 0;
      FileSupport.write(index, html.substring(0, lineStart) + link + html.substring(lineStart));
      return;
    }
    // The fallback needs `</head>` indented by exactly two spaces. Without that, replace changes
    // nothing and the file is written back as it was.
    FileSupport.write(index, html.replace("  </head>", link + "  </head>"));
  }
}
