/*
 * Handles "melsaren font" inside a project: it finds the project root, loads its config, delegates
 * the chosen change to UiScaffolder and then saves the config. The first positional word selects
 * add, set or self-host, and add and set also need a font family as the second word.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.List;

final class FontCommand {
    private FontCommand() {}

    static void run(Path root, Args args) {
        // The incoming path is the working directory. It is replaced by the nearest ancestor
        // holding melsaren.config.json, or the command fails with create and dev hints.
        root = FileSupport.requireProjectRoot(root);
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) throw new CliException("Usage: melsaren font <add|set|self-host> ...");
        // The config is loaded once and saved only after the chosen action succeeds. A failure
        // before save leaves melsaren.config.json unchanged.
        MelsarenConfig config = MelsarenConfig.load(root);
        switch (positional.get(0)) {
            case "add" -> {
                if (positional.size() < 2) throw new CliException("Usage: melsaren font add <family> [--weights 400,500,700] [--self-host]");
                // When --weights is absent the weights default to 400,500,700, and --self-host is
                // passed through as a boolean flag.
                UiScaffolder.addFont(root, config, positional.get(1), UiScaffolder.parseWeights(args.option("--weights", "400,500,700")), args.has("--self-host"));
                config.save(root);
                System.out.println("Added font " + positional.get(1));
            }
            case "set" -> {
                if (positional.size() < 2) throw new CliException("Usage: melsaren font set <family>");
                UiScaffolder.setFont(root, config, positional.get(1));
                config.save(root);
                System.out.println("Set primary font " + positional.get(1));
            }
            case "self-host" -> {
                UiScaffolder.selfHostFonts(root, config);
                config.save(root);
                System.out.println("Set fonts to self-host mode");
            }
            default -> throw new CliException("Unknown font action '" + positional.get(0) + "'.");
        }
    }
}
