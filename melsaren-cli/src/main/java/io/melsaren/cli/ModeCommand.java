/*
 * Handles the mode subcommand. It resolves the project root, loads the config, then branches on
 * the first positional word to enable modes, list modes with their router setting, or set a mode's
 * router. The add branch goes through ModeScaffolder and then saves the config. The routing branch
 * writes through ModeScaffolder.configureRouter and does not save the config here. Argument lists
 * that are too short, and unknown actions, throw CliException.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.List;

final class ModeCommand {
    private ModeCommand() {}

    static void run(Path root, Args args) {
        // Later loading, saving and scaffolding all use the root returned here, not the one passed
        // in.
        root = FileSupport.requireProjectRoot(root);
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren mode <add|list> [name]");
        }
        MelsarenConfig config = MelsarenConfig.load(root);
        String action = positional.get(0);
        switch (action) {
            case "add" -> {
                if (positional.size() < 2) {
                    throw new CliException("Usage: melsaren mode add <name>");
                }
                // The name goes through NameStyle.kebab before the "all" check, so the check and
                // the enabled name both use the converted form.
                String mode = NameStyle.kebab(positional.get(1));
                if ("all".equals(mode)) {
                    // Each built-in mode is enabled into the same config object, which is saved
                    // once after the loop.
                    for (String builtInMode : ModeScaffolder.BUILT_IN_MODES) {
                        addMode(root, config, builtInMode);
                    }
                    config.save(root);
                    System.out.println("Enabled all built-in modes");
                    return;
                }
                addMode(root, config, mode);
                config.save(root);
                System.out.println("Enabled mode " + mode);
            }
            case "list" -> {
                // Each line shows "*" for an enabled mode or "-" otherwise, for example "* admin
                // (router: hash)".
                for (MelsarenConfig.ModeConfig mode : config.modes.values()) {
                    String router = ModeScaffolder.routerMode(root, mode.name());
                    System.out.println((mode.enabled() ? "*" : "-") + " " + mode.name()
                            + " (router: " + router + ")");
                }
            }
            case "routing" -> configureRouting(root, positional, args);
            default -> throw new CliException("Unknown mode action '" + action + "'.");
        }
    }

    private static void configureRouting(Path root, List<String> positional, Args args) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren mode routing <mode> <history|hash|anchor> [--fallback|--no-fallback]");
        }
        String mode = NameStyle.kebab(positional.get(1));
        String routerMode = NameStyle.kebab(positional.get(2));
        // The current setting is the default. Because --no-fallback is checked last, passing both
        // flags gives false.
        boolean fallback = ModeScaffolder.historyFallback(root, mode);
        if (args.has("--fallback")) {
            fallback = true;
        }
        if (args.has("--no-fallback")) {
            fallback = false;
        }
        ModeScaffolder.configureRouter(root, mode, routerMode, fallback);
        System.out.println("Set " + mode + " router mode to " + routerMode
                + " (historyFallback=" + fallback + ")");
    }

    private static void addMode(Path root, MelsarenConfig config, String mode) {
        ModeScaffolder.enableInto(root, config, mode);
    }
}
