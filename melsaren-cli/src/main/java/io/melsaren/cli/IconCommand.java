/*
 * Handles "melsaren icon". add and set change the project's icon configuration through
 * UiScaffolder and save it, and list prints the supported icon kinds. generate, with aliases gen,
 * fabric and visig, writes a Fabric sigil SVG and a VISIG JSON metadata file. Generation resolves
 * a token into a FabricIconDefinition, optionally overrides its version, and writes both outputs
 * relative to the project root unless --no-svg or --no-visig drops one of them.
 */
package io.melsaren.cli;

import io.melsaren.ui.icons.fabric.FabricIconDefinition;
import io.melsaren.ui.icons.fabric.FabricIconRegistry;
import io.melsaren.ui.icons.fabric.FabricSigilGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

final class IconCommand {
    private IconCommand() {}

    static void run(Path root, Args args) {
        root = FileSupport.requireProjectRoot(root);
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) throw new CliException("Usage: melsaren icon <generate|add|set|list> ...");
        MelsarenConfig config = MelsarenConfig.load(root);
        switch (positional.get(0)) {
            // The generate branch never saves the config; it only reads sourcePackage and appName
            // to build the default token.
            case "generate", "gen", "fabric", "visig" -> generateFabricIcon(root, args, positional, config);
            case "add" -> {
                if (positional.size() < 2) throw new CliException("Usage: melsaren icon add <material-symbols|custom-pack>");
                UiScaffolder.addIconSet(root, config, positional.get(1));
                config.save(root);
                System.out.println("Added icon set " + config.ui.icons.set);
            }
            case "set" -> {
                if (positional.size() < 2) throw new CliException("Usage: melsaren icon set <material-symbols-rounded|outlined|sharp>");
                UiScaffolder.setIconStyle(root, config, positional.get(1));
                config.save(root);
                System.out.println("Set icon style " + config.ui.icons.style);
            }
            case "list" -> {
                System.out.println("material-symbols: outlined, rounded, sharp");
                System.out.println("svg: custom packs through src/main/resources/icons");
                System.out.println("fabric: deterministic VISIG package icons through melsaren icon generate <token>");
            }
            default -> throw new CliException("Unknown icon action '" + positional.get(0) + "'.");
        }
    }

    private static void generateFabricIcon(Path root, Args args, List<String> positional, MelsarenConfig config) {
        // The token is taken from the second positional word, else from --token, and if that is
        // blank it is derived from the config.
        String token = positional.size() > 1 ? positional.get(1) : args.option("--token", "");
        if (token.isBlank()) token = defaultToken(config);
        String mode = args.option("--mode", "expanded");
        String version = args.option("--version", "");
        FabricIconDefinition definition = FabricIconRegistry.resolve(token);
        if (!version.isBlank()) definition = definition.withVersion(version);

        // Output options are resolved against the project root; an absolute --output replaces the
        // root entirely, as Path.resolve does.
        Path svg = root.resolve(args.option("--output", "src/main/melsaren/package/meta/icon.svg")).toAbsolutePath().normalize();
        Path visig = root.resolve(args.option("--visig", "src/main/melsaren/package/meta/icon.visig.json")).toAbsolutePath().normalize();
        boolean force = args.has("--force");
        // The value is null when --no-visig is given, and in that case --mode is never checked.
        String visigContent = args.has("--no-visig") ? null : visigJson(definition, mode) + "\n";

        if (!args.has("--no-svg")) {
            writeGenerated(svg, FabricSigilGenerator.svg(definition) + "\n", force);
            // root from requireProjectRoot is already absolute and normalized, so with the default
            // options this prints src/main/melsaren/package/meta/icon.svg.
            System.out.println("Wrote Fabric icon " + root.relativize(svg));
        }
        if (!args.has("--no-visig")) {
            // --mode was validated above, before any output was written.
            writeGenerated(visig, visigContent, force);
            System.out.println("Wrote VISIG icon metadata " + root.relativize(visig));
        }
    }

    private static void writeGenerated(Path path, String content, boolean force) {
        // Without --force, an existing SVG stops generation before the metadata file is even
        // considered.
        if (Files.exists(path) && !force) {
            throw new CliException("Icon output already exists: " + path + " (use --force to replace it)");
        }
        FileSupport.write(path, content);
    }

    private static String defaultToken(MelsarenConfig config) {
        // Lowercasing comes first, then each run of characters outside a-z, 0-9 and dot becomes a
        // single dot, so "My_App.web" gives "my.app.web". The app name's kebab form follows, with
        // its hyphens turned into dots.
        return "app." + config.sourcePackage.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]+", ".")
                + "." + NameStyle.kebab(config.appName).replace('-', '.');
    }

    static String visigJson(FabricIconDefinition definition, String mode) {
        // A null or blank mode falls back to expanded; any other value is trimmed and lowercased,
        // so " Compact " is accepted.
        String safeMode = mode == null || mode.isBlank() ? "expanded" : mode.trim().toLowerCase(Locale.ROOT);
        if (!safeMode.equals("compact") && !safeMode.equals("expanded")) {
            throw new CliException("VISIG icon mode must be compact or expanded: " + mode);
        }
        // stripTrailing removes the text block's final newline, and generateFabricIcon adds one
        // back before writing.
        return """
                {
                  "token": "%s",
                  "mode": "%s",
                  "version": "%s",
                  "label": "%s",
                  "family": "%s",
                  "intent": "%s",
                  "geometry": "%s",
                  "colorRole": "%s"
                }
                """.formatted(
                escapeJson(definition.token()),
                escapeJson(safeMode),
                escapeJson(definition.version()),
                escapeJson(definition.label()),
                escapeJson(definition.family()),
                escapeJson(definition.intent()),
                escapeJson(definition.geometry()),
                escapeJson(definition.colorRole())
        ).stripTrailing();
    }

    private static String escapeJson(String value) {
        // Backslashes are escaped first, so the backslashes added in front of quotes and line
        // breaks are not doubled.
        String safe = value == null ? "" : value;
        return safe
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
