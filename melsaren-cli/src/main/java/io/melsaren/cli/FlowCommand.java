/*
 * Translates "melsaren flow" into a devtools invocation and hands it to DevToolsCommand.run. An
 * optional first positional word picks the action: open is the default and builder is an alias for
 * it. The remaining arguments are forwarded unchanged after a fixed prefix of devtools, the
 * action, --studio melsaren and, unless the user supplied one, --panel builder.
 */
package io.melsaren.cli;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class FlowCommand {
    private FlowCommand() {}

    static void run(Path cwd, Args args) {
        // Help is checked before the action, so "melsaren flow help" never reaches the
        // unknown-action error.
        if (args.has("--help") || args.has("-h") || (args.size() > 1 && "help".equals(args.get(1)))) {
            help();
            return;
        }
        String action = "open";
        int copyFrom = 1;
        // copyFrom skips the action word so it is not forwarded twice. For example, "flow serve
        // --port 8097" forwards devtools serve --studio melsaren --panel builder --port 8097.
        if (args.size() > 1 && !args.get(1).startsWith("--")) {
            action = NameStyle.kebab(args.get(1));
            copyFrom = 2;
        }
        String devtoolsAction = switch (action) {
            case "open", "builder" -> "open";
            case "serve" -> "serve";
            default -> throw new CliException("Unknown flow action '" + action + "'. Run: melsaren flow --help");
        };
        List<String> forwarded = new ArrayList<>();
        forwarded.add("devtools");
        forwarded.add(devtoolsAction);
        forwarded.add("--studio");
        forwarded.add("melsaren");
        // A user-supplied --panel travels with the copied arguments, so only the default pair is
        // left out here.
        if (!args.has("--panel")) {
            forwarded.add("--panel");
            forwarded.add("builder");
        }
        for (int i = copyFrom; i < args.size(); i++) {
            forwarded.add(args.get(i));
        }
        System.out.println("Starting MelsarenFlow builder.");
        DevToolsCommand.run(cwd, new Args(forwarded.toArray(String[]::new)));
    }

    private static void help() {
        System.out.println("""
                MelsarenFlow

                Usage:
                  melsaren flow [open] [--port <port>] [--host <host>] [--no-open] [--ai-endpoint <url>]
                  melsaren flow serve [--port <port>] [--host <host>] [--ai-endpoint <url>]

                Examples:
                  melsaren flow
                  melsaren flow --port 8097 --no-open
                  melsaren flow serve --host 127.0.0.1 --port 8097
                  melsaren flow --ai-endpoint http://127.0.0.1:11434/api/melsaren
                """);
    }
}
