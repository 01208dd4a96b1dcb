/*
 * Handles the plugin subcommands: run dispatches on the second argument to list, add, doctor or
 * create. list and doctor print entries from NativePluginCatalog. add and doctor share
 * melsaren.plugins.json at the project root: add rewrites it in full from a merged set of names,
 * and doctor reads names back with the same regex scan. create writes a new plugin directory under
 * plugins/ from text templates, one file per chosen platform. The remaining helpers build JSON
 * text and derive slugs, package names and class names.
 */
package io.melsaren.cli;

import io.melsaren.plugins.nativebridge.NativePluginCatalog;
import io.melsaren.plugins.nativebridge.NativePluginManifest;
import io.melsaren.plugins.nativebridge.Permission;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class PluginCommand {
  /**
   * Matches each "name": "value" pair anywhere in the manifest text, allowing whitespace around
   * the colon; group 1 is the text up to the next double quote.
   */
  private static final Pattern PLUGIN_NAME_PATTERN = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");

  private PluginCommand() {
  }

  /**
   * args.get(1) is the subcommand. With fewer than two arguments, or a help flag anywhere, usage
   * is printed instead of dispatching; an unrecognised subcommand throws a CliException.
   */
  static void run(Path cwd, Args args) {
    if (args.size() < 2 || args.has("--help") || args.has("-h")) {
      help();
      return;
    }
    String command = args.get(1);
    switch (command) {
      case "list" -> list();
      case "add" -> add(cwd, args);
      case "doctor" -> doctor(cwd);
      case "create" -> create(cwd, args);
      default -> throw new CliException("Unknown plugin command '" + command + "'. Run: melsaren plugin --help");
    }
  }

  /**
   * Prints every catalog entry with its platforms and actions sorted alphabetically. The
   * permissions line is left out for plugins that have none, whereas doctor prints "none".
   */
  private static void list() {
    System.out.println("Melsaren native plugin catalog");
    for (NativePluginManifest plugin : NativePluginCatalog.all()) {
      System.out.println("- " + plugin.name() + " (" + plugin.displayName() + ")");
      System.out.println("  platforms: " + String.join(", ", sorted(plugin.platforms())));
      System.out.println("  actions: " + String.join(", ", sorted(plugin.actions())));
      if (!plugin.permissions().isEmpty()) {
        System.out.println("  permissions: " + String.join(", ", permissionIds(plugin.permissions())));
      }
    }
  }

  /**
   * Unlike doctor and create, this requires a project root. Every name is resolved against the
   * catalog before anything is written, so a single unknown name throws and leaves
   * melsaren.plugins.json untouched.
   */
  private static void add(Path cwd, Args args) {
    Path root = FileSupport.requireProjectRoot(cwd);
    List<String> names = args.positionalFrom(2);
    if (names.isEmpty()) {
      throw new CliException("Usage: melsaren plugin add <name> [name...]");
    }
    // Starts from the names already in the manifest so they keep their order; the LinkedHashSet
    // appends new names at the end and drops repeats. For example, existing [gps] plus arguments
    // "camera gps" gives [gps, camera].
    Set<String> selected = new LinkedHashSet<>(selectedPluginNames(root.resolve("melsaren.plugins.json")));
    for (String rawName : names) {
      NativePluginManifest plugin = requirePlugin(rawName);
      // Stores the catalog's own name rather than the raw argument, so inputs that slug to the
      // same lookup, such as "GPS" and "gps", are stored once.
      selected.add(plugin.name());
    }
    Path manifest = root.resolve("melsaren.plugins.json");
    // The whole file is regenerated from the set, so only the fields that manifestJson emits
    // survive.
    FileSupport.write(manifest, manifestJson(selected));
    System.out.println("Updated " + root.relativize(manifest));
    // Echoes each argument resolved to its catalog name, so a name repeated on the command line is
    // listed twice even though it is stored once.
    for (String name : names) {
      System.out.println("- " + requirePlugin(name).name());
    }
  }

  /**
   * Works outside a project by inspecting cwd. Selected names that the catalog does not know are
   * dropped, and if none remain, NativePluginCatalog.mvp() is shown instead.
   */
  private static void doctor(Path cwd) {
    Optional<Path> projectRoot = FileSupport.findProjectRoot(cwd);
    Path root = projectRoot.orElse(cwd);
    Path manifest = root.resolve("melsaren.plugins.json");
    List<NativePluginManifest> plugins = selectedPlugins(manifest);
    if (plugins.isEmpty()) {
      plugins = NativePluginCatalog.mvp();
    }

    System.out.println("Melsaren native plugin doctor");
    System.out.println("Project: " + root.toAbsolutePath().normalize());
    // The "missing" wording depends only on whether the file exists. An existing manifest whose
    // names match nothing still prints its path while the MVP set is listed.
    if (Files.exists(manifest)) {
      System.out.println("Manifest: " + manifest);
    } else {
      System.out.println("Manifest: missing, showing recommended MVP plugins");
    }
    for (NativePluginManifest plugin : plugins) {
      System.out.println();
      System.out.println(plugin.name() + ": " + plugin.description());
      System.out.println("  platforms: " + String.join(", ", sorted(plugin.platforms())));
      System.out.println("  actions: " + String.join(", ", sorted(plugin.actions())));
      System.out.println("  permissions: " + permissionLine(plugin));
      if (plugin.privacySensitive()) {
        System.out.println("  privacy: requires visible user intent and platform permission text");
      }
      // Platform keys are sorted for stable output; each platform's file list prints in the order
      // the manifest holds it.
      for (String platform : sorted(plugin.platformFiles().keySet())) {
        System.out.println("  " + platform + ": " + String.join(", ", plugin.platformFiles().get(platform)));
      }
    }
  }

  private static void create(Path cwd, Args args) {
    List<String> positional = args.positionalFrom(2);
    if (positional.isEmpty()) {
      throw new CliException("Usage: melsaren plugin create <name> [--platforms android,ios,windows,ubuntu-touch]");
    }
    // The name is normalised before any check. A name made only of punctuation becomes blank, and
    // one such as "3d-view" fails the letter rule; both matter because the name becomes a Java
    // package segment and class name.
    String name = slug(positional.get(0));
    if (name.isBlank()) {
      throw new CliException("Plugin name must contain at least one letter or digit");
    }
    if (!Character.isLetter(name.charAt(0))) {
      throw new CliException("Plugin name must start with a letter");
    }

    // Defaults to all four platforms; the parsed set decides which of the per-platform files below
    // are written.
    Set<String> platforms = parsePlatforms(args.option("--platforms", "android,ios,windows,ubuntu-touch"));
    // The plugin goes under plugins/<name> at the project root when one is found, otherwise under
    // cwd. An existing directory is refused, so nothing is overwritten.
    Path root = FileSupport.findProjectRoot(cwd).orElse(cwd);
    Path pluginRoot = root.resolve("plugins").resolve(name);
    if (Files.exists(pluginRoot)) {
      throw new CliException("Plugin already exists: " + pluginRoot);
    }

    // Hyphens are dropped for the package and capitalised for the class. "qr-scanner" gives
    // package io.melsaren.plugins.qrscanner and class QrScannerPlugin.
    String packageName = "io.melsaren.plugins." + javaName(name).toLowerCase(Locale.ROOT);
    String className = pascalName(name) + "Plugin";
    // Every plugin gets the descriptor and the Java facade. The facade goes in the folder matching
    // its package, for example
    // java/src/main/java/io/melsaren/plugins/qrscanner/QrScannerPlugin.java.
    FileSupport.write(pluginRoot.resolve("melsaren-plugin.json"), pluginSkeletonManifest(name, platforms));
    FileSupport.write(
        pluginRoot.resolve("java/src/main/java")
            .resolve(packageName.replace('.', '/'))
            .resolve(className + ".java"),
        javaPluginSkeleton(packageName, className, name));
    // These checks compare literal ids against the normalised set, so a platform only produces a
    // file if parsePlatforms yielded exactly this spelling.
    if (platforms.contains("android")) {
      FileSupport.write(pluginRoot.resolve("android/src/main/java/" + className + ".kt"), androidSkeleton(className));
    }
    if (platforms.contains("ios")) {
      FileSupport.write(pluginRoot.resolve("ios/Sources/" + className + ".swift"), iosSkeleton(className));
    }
    if (platforms.contains("windows")) {
      FileSupport.write(pluginRoot.resolve("windows/" + className + ".cs"), windowsSkeleton(className));
    }
    if (platforms.contains("ubuntu-touch")) {
      FileSupport.write(pluginRoot.resolve("ubuntu-touch/" + name + "-plugin.cpp"), ubuntuTouchSkeleton(name));
    }

    System.out.println("Created native plugin skeleton: " + pluginRoot);
    System.out.println("Platforms: " + String.join(", ", platforms));
  }

  /**
   * Slugs the argument before the catalog lookup but reports the raw text in the error, so the
   * user sees what they typed.
   */
  private static NativePluginManifest requirePlugin(String rawName) {
    String name = slug(rawName);
    return NativePluginCatalog.find(name)
        .orElseThrow(() -> new CliException("Unknown native plugin '" + rawName + "'. Run: melsaren plugin list"));
  }

  /**
   * Names the catalog does not know are skipped; the rest keep their manifest order.
   */
  private static List<NativePluginManifest> selectedPlugins(Path manifest) {
    List<NativePluginManifest> plugins = new ArrayList<>();
    for (String name : selectedPluginNames(manifest)) {
      NativePluginCatalog.find(name).ifPresent(plugins::add);
    }
    return plugins;
  }

  /**
   * A missing manifest yields an empty list. The text is scanned with PLUGIN_NAME_PATTERN rather
   * than parsed, so every name key in the file, at any nesting, is collected in order of
   * appearance.
   */
  private static List<String> selectedPluginNames(Path manifest) {
    if (!Files.exists(manifest)) {
      return List.of();
    }
    String json = FileSupport.read(manifest);
    List<String> names = new ArrayList<>();
    Matcher matcher = PLUGIN_NAME_PATTERN.matcher(json);
    while (matcher.find()) {
      names.add(matcher.group(1));
    }
    return names;
  }

  /**
   * Builds the manifest text by hand. Known plugins get catalog metadata with sorted platforms,
   * actions and permission ids; names not in the catalog are kept with version "local" and empty
   * lists.
   */
  private static String manifestJson(Collection<String> names) {
    StringBuilder json = new StringBuilder();
    json.append("{\n");
    json.append("  \"schema\": \"https://schemas.example/native-plugins.schema.json\",\n");
    json.append("  \"plugins\": [\n");
    // Copied to a list so entries can be indexed. A comma follows an entry only while i + 1 <
    // size, so three names get commas after the first two only.
    List<String> pluginNames = List.copyOf(names);
    for (int i = 0; i < pluginNames.size(); i++) {
      String name = pluginNames.get(i);
      Optional<NativePluginManifest> known = NativePluginCatalog.find(name);
      json.append("    {\n");
      json.append("      \"name\": ").append(jsonString(name)).append(",\n");
      if (known.isPresent()) {
        NativePluginManifest plugin = known.get();
        json.append("      \"version\": \"").append(plugin.version()).append("\",\n");
        json.append("      \"platforms\": ").append(jsonArray(sorted(plugin.platforms()))).append(",\n");
        json.append("      \"actions\": ").append(jsonArray(sorted(plugin.actions()))).append(",\n");
        json.append("      \"permissions\": ").append(jsonArray(permissionIds(plugin.permissions()))).append(",\n");
        json.append("      \"privacySensitive\": ").append(plugin.privacySensitive()).append("\n");
      } else {
        json.append("      \"version\": \"local\",\n");
        json.append("      \"platforms\": [],\n");
        json.append("      \"actions\": [],\n");
        json.append("      \"permissions\": [],\n");
        json.append("      \"privacySensitive\": false\n");
      }
      json.append("    }");
      if (i + 1 < pluginNames.size()) {
        json.append(",");
      }
      json.append("\n");
    }
    json.append("  ]\n");
    json.append("}\n");
    return json.toString();
  }

  /**
   * Seeds the descriptor with a single action, "<name>.call", which is the same action string the
   * generated Java facade passes to NativeBridge.
   */
  private static String pluginSkeletonManifest(String name, Set<String> platforms) {
    return """
        {
          "schema": "https://schemas.example/native-plugin.schema.json",
          "name": "%s",
          "version": "0.1.0",
          "platforms": %s,
          "actions": [
            "%s.call"
          ],
          "permissions": [],
          "privacySensitive": false
        }
        """.formatted(name, jsonArray(platforms), name);
  }

  /**
   * The generated facade forwards the payload through NativeBridge.call under the
   * "<pluginName>.call" action; its private constructor leaves only the static entry point.
   */
  private static String javaPluginSkeleton(String packageName, String className, String pluginName) {
    return """
        package %s;

        import io.melsaren.plugins.nativebridge.NativeBridge;
        import io.melsaren.plugins.nativebridge.NativePromise;
        import io.melsaren.plugins.nativebridge.NativeRequest;
        import java.util.Map;

        public final class %s {
          private %s() {
          }

          public static NativePromise<Object> call(Map<String, Object> payload) {
            return NativeBridge.call("%s.call", NativeRequest.payload(payload), Object.class);
          }
        }
        """.formatted(packageName, className, className, pluginName);
  }

  /**
   * The Android, iOS and Windows templates share one shape: a handle method that returns the
   * action with ok set to true.
   */
  private static String androidSkeleton(String className) {
    return """
        package io.melsaren.plugins

        class %s {
          fun handle(action: String, payload: Map<String, Any?>): Map<String, Any?> {
            return mapOf("ok" to true, "action" to action)
          }
        }
        """.formatted(className);
  }

  private static String iosSkeleton(String className) {
    return """
        import Foundation

        final class %s {
          func handle(action: String, payload: [String: Any]) -> [String: Any] {
            return ["ok": true, "action": action]
          }
        }
        """.formatted(className);
  }

  private static String windowsSkeleton(String className) {
    return """
        using System.Collections.Generic;

        namespace Melsaren.Plugins;

        public sealed class %s
        {
            public IDictionary<string, object> Handle(string action, IDictionary<string, object> payload)
            {
                return new Dictionary<string, object> { ["ok"] = true, ["action"] = action };
            }
        }
        """.formatted(className);
  }

  /**
   * The C++ function name uses the hyphen-free form, so "qr-scanner" yields handle_qrscanner.
   */
  private static String ubuntuTouchSkeleton(String name) {
    return """
        #include <map>
        #include <string>

        std::map<std::string, std::string> handle_%s(const std::string& action) {
          return {{"ok", "true"}, {"action", action}};
        }
        """.formatted(javaName(name));
  }

  /**
   * Splits on commas and normalises each part. Parts that normalise to blank are skipped, and
   * repeats collapse while first-seen order is kept. If nothing remains, it throws.
   */
  private static Set<String> parsePlatforms(String value) {
    Set<String> platforms = new LinkedHashSet<>();
    for (String part : value.split(",")) {
      String platform = NativePluginManifest.normalizePlatform(part);
      if (!platform.isBlank()) {
        platforms.add(platform);
      }
    }
    if (platforms.isEmpty()) {
      throw new CliException("--platforms must include at least one platform");
    }
    return platforms;
  }

  private static String permissionLine(NativePluginManifest plugin) {
    if (plugin.permissions().isEmpty()) {
      return "none";
    }
    return String.join(", ", permissionIds(plugin.permissions()));
  }

  private static List<String> permissionIds(Collection<Permission> permissions) {
    // Ids are sorted so that output and manifest text do not depend on the collection's iteration
    // order.
    return permissions.stream().map(Permission::id).sorted().toList();
  }

  private static List<String> sorted(Collection<String> values) {
    return values.stream().sorted(Comparator.naturalOrder()).toList();
  }

  private static String jsonArray(Collection<String> values) {
    return values.stream().map(PluginCommand::jsonString).collect(Collectors.joining(", ", "[", "]"));
  }

  private static String jsonString(String value) {
    // Backslashes are doubled before quotes are escaped; in the reverse order, the backslash added
    // for a quote would be doubled too. For example, a"b becomes "a\"b".
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static String slug(String raw) {
    // Example: "  QR Scanner!" is trimmed and lowercased, each run of other characters becomes one
    // hyphen ("qr-scanner-"), and a hyphen at either end is removed, giving "qr-scanner". Null
    // gives "".
    return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
  }

  private static String javaName(String value) {
    return value.replace("-", "");
  }

  /**
   * Capitalises the first letter of each hyphen-separated part and keeps the rest, so
   * "my-cool-app" becomes "MyCoolApp"; empty parts are skipped.
   */
  private static String pascalName(String value) {
    StringBuilder out = new StringBuilder();
    for (String part : value.split("-")) {
      if (part.isBlank()) {
        continue;
      }
      out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }
    return out.toString();
  }

  private static void help() {
    System.out.println("""
        Melsaren native plugin commands

        Usage:
          melsaren plugin list
          melsaren plugin add <name> [name...]
          melsaren plugin doctor
          melsaren plugin create <name> [--platforms android,ios,windows,ubuntu-touch]

        Examples:
          melsaren plugin add gps camera qr-scanner
          melsaren plugin create payments --platforms android,ios,windows,ubuntu-touch
        """);
  }
}
