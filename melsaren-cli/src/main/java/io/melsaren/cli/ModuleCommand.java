/*
 * Handles the module subcommand: list prints every configured module with * for enabled and - for
 * disabled, and enable or disable flips one module's flag and saves the config. Positional
 * arguments start after the command word, so the action is element 0 and the module name is
 * element 1.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.List;

final class ModuleCommand {
    private ModuleCommand() {
    }

    static void run(Path root, Args args) {
        root = FileSupport.requireProjectRoot(root);
        // Index 1 skips the command word itself.
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren module <list|enable|disable> [name]");
        }
        MelsarenConfig config = MelsarenConfig.load(root);
        String action = positional.get(0);
        switch (action) {
            case "list" -> list(config);
            case "enable" -> setEnabled(root, config, positional, true);
            case "disable" -> setEnabled(root, config, positional, false);
            default -> throw new CliException("Unknown module action '" + action + "'.");
        }
    }

    private static void list(MelsarenConfig config) {
        if (config.modules.isEmpty()) {
            System.out.println("No modules generated yet.");
            return;
        }
        // Modules print in the iteration order of the config's module map.
        for (MelsarenConfig.ModuleConfig module : config.modules.values()) {
            System.out.println((module.enabled() ? "*" : "-") + " " + module.name() + " -> " + module.className());
        }
    }

    private static void setEnabled(Path root, MelsarenConfig config, List<String> positional, boolean enabled) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren module " + (enabled ? "enable" : "disable") + " <name>");
        }
        String module = positional.get(1);
        // The config is saved right after the change, so the printed result matches what was
        // written. The echoed name is kebab-normalized.
        config.setModuleEnabled(module, enabled);
        config.save(root);
        System.out.println((enabled ? "Enabled" : "Disabled") + " module " + NameStyle.kebab(module));
    }
}
