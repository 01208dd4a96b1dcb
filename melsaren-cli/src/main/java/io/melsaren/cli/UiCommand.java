/*
 * Parses the `ui` subcommand's positional arguments and hands each action to UiScaffolder,
 * checking argument counts before any work is done. Each branch that changes state follows the
 * same path: the config loaded once at the top is mutated and files are written by the scaffolder,
 * then the config is saved back and a one-line confirmation is printed. A failed count check
 * throws CliException before anything is saved. Theme actions go through a second switch keyed on
 * the word after `theme`.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.List;

final class UiCommand {
  private UiCommand() {
  }

  /**
   * Positional arguments are taken from index 1 onward, and the first of those is the action word.
   */
  static void run(Path root, Args args) {
    root = FileSupport.requireProjectRoot(root);
    List<String> positional = args.positionalFrom(1);
    if (positional.isEmpty()) {
      throw new CliException("Usage: melsaren ui <add|remove|preset|theme> ...");
    }
    // The config is loaded before the action is checked, so a config that fails to load surfaces
    // even for an unknown action.
    MelsarenConfig config = MelsarenConfig.load(root);
    String action = positional.get(0);
    switch (action) {
      case "add" -> {
        UiScaffolder.install(root, config);
        config.save(root);
        System.out.println("Enabled Melsaren UI");
      }
      case "remove" -> {
        UiScaffolder.remove(config);
        config.save(root);
        System.out.println("Disabled Melsaren UI");
      }
      case "preset" -> {
        if (positional.size() < 2) {
          throw new CliException("Usage: melsaren ui preset <material|minimal|enterprise|nextera>");
        }
        UiScaffolder.applyPreset(root, config, positional.get(1));
        config.save(root);
        // This prints the stored preset rather than the argument, so the normalized name appears:
        // `material` reports `material3`, and an unrecognized name reports `minimal`.
        System.out.println("Applied UI preset " + config.ui.preset);
      }
      case "theme" -> theme(root, config, positional);
      default -> throw new CliException("Unknown ui action '" + action + "'.");
    }
  }

  /**
   * Index 1 is the sub-action and later indices are its arguments. Each branch checks only the
   * size it needs: 3 for create and set, 4 for color, and none for generate.
   */
  private static void theme(Path root, MelsarenConfig config, List<String> positional) {
    if (positional.size() < 2) {
      throw new CliException("Usage: melsaren ui theme <create|set|color|generate> ...");
    }
    switch (positional.get(1)) {
      case "create" -> {
        if (positional.size() < 3) {
          throw new CliException("Usage: melsaren ui theme create <name>");
        }
        UiScaffolder.createTheme(root, config, positional.get(2));
        config.save(root);
        System.out.println("Created UI theme " + NameStyle.kebab(positional.get(2)));
      }
      case "set" -> {
        if (positional.size() < 3) {
          throw new CliException("Usage: melsaren ui theme set <auto|light|dark>");
        }
        UiScaffolder.setDarkMode(root, config, positional.get(2));
        config.save(root);
        // This prints the stored mode, which setDarkMode lowercased, so `DARK` reports `dark`.
        System.out.println("Set UI theme mode " + config.ui.darkMode);
      }
      case "color" -> {
        if (positional.size() < 4) {
          throw new CliException("Usage: melsaren ui theme color <name> <css-color>");
        }
        UiScaffolder.setThemeColor(root, config, positional.get(2), positional.get(3));
        config.save(root);
        System.out.println("Set UI theme color " + MelsarenConfig.themeColorName(positional.get(2)));
      }
      case "generate" -> {
        // Unlike `ui add`, this regenerates assets without changing the enabled flag.
        UiScaffolder.writeAssets(root, config);
        config.save(root);
        System.out.println("Generated UI theme assets");
      }
      default -> throw new CliException("Unknown ui theme action '" + positional.get(1) + "'.");
    }
  }
}
