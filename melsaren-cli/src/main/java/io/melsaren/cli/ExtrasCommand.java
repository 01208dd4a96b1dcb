/*
 * Lists the available webfont, SVG icon and animation extras, or installs extras into the current
 * project. run sends list, or no action, to printList, animation aliases to printAnimations, and
 * add or install to install. install loads the project's MelsarenConfig, runs UiScaffolder and
 * then saves the config back. The two name arrays are only printed, since install handles just
 * animations or all.
 */
package io.melsaren.cli;

import io.melsaren.ui.motion.MotionAnimation;
import io.melsaren.ui.motion.MotionAnimationCategory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

final class ExtrasCommand {
    /**
     * printList prints these names in this order; install does not read them.
     */
    private static final String[] WEBFONT_EXTRAS = {
            "roboto-font",
            "roboto-font-latin-ext",
            "material-icons",
            "material-icons-outlined",
            "material-icons-round",
            "material-icons-sharp",
            "material-symbols-outlined",
            "material-symbols-rounded",
            "material-symbols-sharp",
            "mdi-v3",
            "mdi-v4",
            "mdi-v5",
            "mdi-v6",
            "mdi-v7",
            "fontawesome-v5",
            "fontawesome-v6",
            "fontawesome-v7",
            "ionicons-v4",
            "eva-icons",
            "themify",
            "line-awesome",
            "bootstrap-icons"
    };

    private static final String[] SVG_ICON_EXTRAS = {
            "svg-material-icons",
            "svg-material-icons-outlined",
            "svg-material-icons-round",
            "svg-material-icons-sharp",
            "svg-material-symbols-outlined",
            "svg-material-symbols-rounded",
            "svg-material-symbols-sharp",
            "svg-mdi-v3",
            "svg-mdi-v4",
            "svg-mdi-v5",
            "svg-mdi-v6",
            "svg-mdi-v7",
            "svg-fontawesome-v5",
            "svg-fontawesome-v6",
            "svg-fontawesome-v7",
            "svg-ionicons-v4",
            "svg-ionicons-v5",
            "svg-ionicons-v6",
            "svg-ionicons-v7",
            "svg-ionicons-v8",
            "svg-eva-icons",
            "svg-themify",
            "svg-line-awesome",
            "svg-bootstrap-icons"
    };

    private ExtrasCommand() {
    }

    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        // Action words here are matched exactly and case-sensitively, with no NameStyle
        // normalization.
        if (positional.isEmpty() || "list".equals(positional.get(0))) {
            printList();
            return;
        }
        switch (positional.get(0)) {
            case "animations", "animation", "animate" -> printAnimations();
            case "add", "install" -> install(cwd, positional);
            default -> throw new CliException("Unknown extras action '" + positional.get(0) + "'. Try: melsaren extras list | animations | add animations");
        }
    }

    /**
     * The project root and config are looked up before the target word is checked. In both
     * branches config.save runs after the scaffolder, so any change the scaffolder makes to the
     * loaded config is written back to the project.
     */
    private static void install(Path cwd, List<String> positional) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren extras add <animations|all>");
        }
        Path root = FileSupport.requireProjectRoot(cwd);
        MelsarenConfig config = MelsarenConfig.load(root);
        switch (positional.get(1)) {
            case "animations", "animation", "animate" -> {
                UiScaffolder.installAnimations(root, config);
                config.save(root);
                System.out.println("Installed Melsaren animation extras");
            }
            case "all" -> {
                UiScaffolder.install(root, config);
                config.save(root);
                System.out.println("Installed Melsaren UI extras");
            }
            default -> throw new CliException("Unknown extras target '" + positional.get(1) + "'. Try: melsaren extras add animations");
        }
    }

    private static void printList() {
        // The animation count comes from MotionAnimation.all(), so it follows the motion catalog
        // rather than a list kept in this class.
        System.out.println("Animation extras: " + MotionAnimation.all().size() + " Animate.css classes. Run: melsaren extras animations");
        System.out.println("Webfont extras: " + join(WEBFONT_EXTRAS));
        System.out.println("SVG icon extras: " + join(SVG_ICON_EXTRAS));
    }

    /**
     * Prints three lines in the fixed order General, In, Out, each joining the CSS class names of
     * that category with commas.
     */
    private static void printAnimations() {
        printAnimationGroup("General", MotionAnimationCategory.GENERAL);
        printAnimationGroup("In", MotionAnimationCategory.IN);
        printAnimationGroup("Out", MotionAnimationCategory.OUT);
    }

    private static void printAnimationGroup(String label, MotionAnimationCategory category) {
        String names = MotionAnimation.byCategory(category).stream()
                .map(MotionAnimation::cssClass)
                .collect(Collectors.joining(", "));
        System.out.println(label + ": " + names);
    }

    /**
     * Joins the names with ", " in array order; an empty array gives an empty string.
     */
    private static String join(String[] values) {
        return Arrays.stream(values).collect(Collectors.joining(", "));
    }
}
