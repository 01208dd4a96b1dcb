/*
 * Handles the add subcommand for an existing project: it locates the project root, loads the
 * config once, then picks a branch by the lowercased target word. Preset, module, font, icon and
 * animation branches change the loaded config through UiScaffolder or the config itself and then
 * call config.save. The store branch writes a new Java source file from a template and leaves the
 * config untouched. Any unknown target, or a missing name for targets that need one, ends in a
 * CliException carrying a usage line.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.List;

/** {@code melsaren add} — extend an existing project with UI presets, modules, fonts, icons, animations and stores. */
final class AddCommand {

    private AddCommand() {}

    static void run(Path cwd, Args parsed) {
        // Both the config load and every file written below are resolved against this root, not
        // against cwd.
        Path root = FileSupport.requireProjectRoot(cwd);
        // Positional arguments are read from index 1, so positional.get(0) is the target word and
        // positional.get(1) the optional name.
        List<String> positional = parsed.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren add <preset|module|font|icons|animations|store> [name] [...options]");
        }
        // Lowercasing makes the target case-insensitive ("Material" selects the material preset),
        // but names taken from positional.get(1) keep their original case.
        String target = positional.get(0).toLowerCase();
        MelsarenConfig config = MelsarenConfig.load(root);
        switch (target) {
            case "material", "material3", "enterprise", "nextera", "minimal" -> {
                // The preset name handed over is the lowercased target itself, so each alias in
                // this case label reaches applyPreset as a distinct string.
                UiScaffolder.applyPreset(root, config, target);
                config.save(root);
                System.out.println("Applied UI preset: " + target);
            }
            case "module" -> {
                if (positional.size() < 2) {
                    throw new CliException("Usage: melsaren add module <name>");
                }
                String moduleName = positional.get(1);
                // The class name has the form sourcePackage + ".modules." + package segment of the
                // name + "." + PascalCase name + "Module".
                config.addModule(moduleName, config.sourcePackage + ".modules."
                        + NameStyle.packageSegment(moduleName) + "." + NameStyle.pascal(moduleName) + "Module", true);
                config.save(root);
                System.out.println("Module added and enabled: " + moduleName);
            }
            case "font" -> {
                if (positional.size() < 2) {
                    throw new CliException("Usage: melsaren add font <family> [--weights 400,500,700] [--self-host]");
                }
                String family = positional.get(1);
                // When --weights is absent the string "400,500,700" is parsed, so callers always
                // receive a weight list.
                java.util.List<Integer> weights = UiScaffolder.parseWeights(parsed.option("--weights", "400,500,700"));
                // A presence-only flag: it takes no value.
                boolean selfHost = parsed.has("--self-host");
                UiScaffolder.addFont(root, config, family, weights, selfHost);
                config.save(root);
                System.out.println("Font added: " + family);
            }
            case "icons" -> {
                if (positional.size() < 2) {
                    throw new CliException("Usage: melsaren add icons <set-name>");
                }
                UiScaffolder.addIconSet(root, config, positional.get(1));
                config.save(root);
                System.out.println("Icon set added: " + positional.get(1));
            }
            case "animations", "animation", "animate" -> {
                UiScaffolder.installAnimations(root, config);
                config.save(root);
                System.out.println("Animation extras added");
            }
            case "store" -> {
                if (positional.size() < 2) {
                    throw new CliException("Usage: melsaren add store <name>");
                }
                String name = positional.get(1);
                // Stores go into a fixed "stores" subpackage of the project's source package, in a
                // file named PascalCase name + "Store.java". No config.save follows, because this
                // branch does not change the config.
                String storePackage = config.sourcePackage + ".stores";
                Path javaRoot = FileSupport.javaPackagePath(root, storePackage);
                FileSupport.writeNew(javaRoot.resolve(NameStyle.pascal(name) + "Store.java"),
                        Templates.storeTemplate(storePackage, NameStyle.pascal(name)));
                System.out.println("Store created: " + name);
            }
            default -> throw new CliException("Unknown add target: " + target
                    + ". Try: material | enterprise | nextera | minimal | module | font | icons | animations | store");
        }
    }
}
