/*
 * Prints or writes the minimum Phase 23 build-team plan from MelsarenTeamPlan, as Markdown or
 * JSON. A set of alias action names all select it, and output goes to stdout unless --output names
 * a file.
 */
package io.melsaren.cli;

import io.melsaren.runtime.team.MelsarenTeamPlan;

import java.nio.file.Path;
import java.util.List;

final class TeamCommand {
    private TeamCommand() {
    }

    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }

        // The action is compared after NameStyle.kebab conversion, while the error message echoes
        // the raw token the user typed.
        String action = NameStyle.kebab(positional.get(0));
        if (!isStructureAction(action)) {
            throw new CliException("Unknown team action '" + positional.get(0) + "'. Run: melsaren team --help");
        }

        // Every accepted alias yields the same minimum plan.
        MelsarenTeamPlan plan = MelsarenTeamPlan.minimum();
        // --json selects JSON; otherwise the plan is rendered as Markdown.
        String output = args.has("--json") ? plan.toJson() : plan.toMarkdown();
        String targetValue = args.option("--output", "");

        if (targetValue.isBlank()) {
            System.out.println(output);
            return;
        }

        // A relative --output is resolved against cwd and then normalized.
        Path target = cwd.resolve(targetValue).toAbsolutePath().normalize();
        // A trailing newline is added only when the rendered text lacks one, so the file always
        // ends with exactly the text plus one newline.
        FileSupport.write(target, output.endsWith("\n") ? output : output + "\n");
        System.out.println("Wrote MelsarenOS Phase 23 build team structure -> " + target);
    }

    /**
     * Exactly six names are accepted, covering both "phase23" and "phase-23".
     */
    private static boolean isStructureAction(String action) {
        return "structure".equals(action)
            || "plan".equals(action)
            || "report".equals(action)
            || "phase23".equals(action)
            || "phase-23".equals(action)
            || "build-team".equals(action);
    }

    private static void help() {
        System.out.println("""
            Usage:
              melsaren team structure [--json] [--output < file>]

            Exports the MelsarenOS Phase 23 minimum build-team structure,
            including required roles, headcount, and responsibilities.
            """);
    }
}
