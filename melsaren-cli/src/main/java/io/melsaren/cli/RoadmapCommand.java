/*
 * Prints the first 90-day roadmap plan, or writes it to a file. The plan is Markdown by default or
 * JSON with --json, and is produced only after the first positional argument matches a fixed set
 * of action aliases.
 */
package io.melsaren.cli;

import io.melsaren.runtime.roadmap.MelsarenRoadmapPlan;

import java.nio.file.Path;
import java.util.List;

final class RoadmapCommand {
    private RoadmapCommand() {}

    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        // With no action, the help text is printed instead of an error.
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }
        // The alias check compares kebab-cased forms, while the error message still shows the raw
        // argument.
        String action = NameStyle.kebab(positional.get(0));
        if (!isFirst90DayAction(action)) {
            throw new CliException("Unknown roadmap action '" + positional.get(0) + "'. Run: melsaren roadmap --help");
        }
        MelsarenRoadmapPlan plan = MelsarenRoadmapPlan.first90Days();
        String output = args.has("--json") ? plan.toJson() : plan.toMarkdown();
        String targetValue = args.option("--output", "");
        if (targetValue.isBlank()) {
            System.out.println(output);
            return;
        }
        // Relative --output values resolve against cwd. A trailing newline is added only if the
        // output lacks one.
        Path target = cwd.resolve(targetValue).toAbsolutePath().normalize();
        FileSupport.write(target, output.endsWith("\n") ? output : output + "\n");
        System.out.println("Wrote MelsarenOS first 90-day execution plan -> " + target);
    }

    private static boolean isFirst90DayAction(String action) {
        return "90-day".equals(action)
                || "90day".equals(action)
                || "first-90-day".equals(action)
                || "first-90-days".equals(action)
                || "execution-plan".equals(action)
                || "plan".equals(action);
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren roadmap 90-day [--json] [--output < file>]

                Exports the first 90-day MelsarenOS execution plan from idea.txt,
                grouped into six 15-day milestones with concrete evidence targets.
                """);
    }
}
