/*
 * Runs the "test" command in one of two modes. With no action word, it runs the app's checks one
 * after another as child processes and stops at the first failure. With checklist, performance or
 * offline, it builds a report and hands it to WhisperCommand.writeOrPrint as JSON or Markdown.
 * Errors reach the caller as CliException. A failing child process's exit code is carried in that
 * exception.
 */
package io.melsaren.cli;

import io.melsaren.runtime.offline.MelsarenOfflineReport;
import io.melsaren.runtime.performance.MelsarenPerformanceReport;
import io.melsaren.runtime.testing.MelsarenTestChecklist;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * "melsaren test": without a subcommand it runs the tests of the app around cwd (Maven, the JVL
 * check, runtime tests and optionally the smoke script); checklist, performance and offline print or
 * write the Phase 19-21 reports.
 */
final class TestCommand {
    private TestCommand() {
    }

    static void run(Path cwd, Args args) {
        // Help is checked before the action, so "melsaren test offline --help" prints usage
        // instead of running the report.
        if (args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        // Only the first positional is read: a bare flag such as --bridge-smoke swallows the token
        // after it, so later positionals are not reliable.
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            runAppTests(cwd, args);
            return;
        }
        // Matching uses the NameStyle.kebab form of the word, but the default branch echoes the
        // word exactly as typed.
        String action = NameStyle.kebab(positional.get(0));
        switch (action) {
            case "checklist" -> {
                MelsarenTestChecklist checklist = MelsarenTestChecklist.standard();
                // With --json the report is rendered by toJson, otherwise by toMarkdown. The
                // prefix message goes along with the content, and writeOrPrint decides from args
                // whether to write or print.
                WhisperCommand.writeOrPrint(cwd, args, args.has("--json") ? checklist.toJson() : checklist.toMarkdown(),
                        "Wrote MelsarenOS Phase 19 testing checklist -> ");
            }
            case "performance" -> {
                MelsarenPerformanceReport report = MelsarenPerformanceReport.generate(
                        optionalPath(cwd, args, "--package"), args.has("--bridge-smoke"));
                WhisperCommand.writeOrPrint(cwd, args, args.has("--json") ? report.toJson() : report.toMarkdown(),
                        "Wrote MelsarenOS Phase 20 performance checklist -> ");
            }
            case "offline" -> {
                MelsarenOfflineReport report;
                try {
                    report = MelsarenOfflineReport.generate(optionalPath(cwd, args, "--package"),
                            optionalPath(cwd, args, "--store"), args.option("--app-id", ""));
                } catch (IllegalArgumentException e) {
                    // Only the message is kept, so a rejected package, store or app id is reported
                    // as a CLI error rather than leaking the IllegalArgumentException.
                    throw new CliException(e.getMessage());
                }
                WhisperCommand.writeOrPrint(cwd, args, args.has("--json") ? report.toJson() : report.toMarkdown(),
                        "Wrote MelsarenOS Phase 21 offline-first checklist -> ");
            }
            default -> throw new CliException("Unknown test action '" + positional.get(0) + "'. Run: melsaren test --help");
        }
    }

    /**
     * Runs the steps in order and stops at the first failure, whose exit code becomes the
     * command's.
     */
    private static void runAppTests(Path cwd, Args args) {
        Path root = FileSupport.requireProjectRoot(cwd);
        // create writes no runtime tests or smoke script, so the app's own win and the Melsaren
        // checkout's (found from the launcher bin/melsaren passes) are used otherwise.
        String launcher = System.getProperty("melsaren.launcher", "").trim();
        // A blank melsaren.launcher property makes the search start from the project root;
        // otherwise it starts from the launcher path.
        Path checkout = DoctorCommand.findRepoRoot(launcher.isEmpty() ? root : Path.of(launcher));
        if (!args.has("--skip-maven")) {
            // Each step gets the project root as its directory argument, not cwd.
            step("Maven tests", root, List.of(BuildCommand.mavenCommand(root), "test"));
        }
        if (!args.has("--skip-jvl")) {
            System.out.println("==> JVL check");
            // The JVL check runs in this process instead of through step. The leading "jvl" fills
            // the slot that positionalFrom(1) skips.
            JvlCommand.run(root, new Args(new String[]{"jvl", "src/main/resources", "--check"}));
        }
        if (!args.has("--skip-runtime")) {
            Path runtimeTest = root.resolve("tests/runtime/melsaren-runtime.test.mjs");
            // The checkout's script is used only when the app has neither file. An app with only
            // package.json leaves runtimeTest missing and falls through to "npm test".
            if (!Files.isRegularFile(runtimeTest) && !Files.isRegularFile(root.resolve("package.json"))) {
                runtimeTest = checkout.resolve("tests/runtime/melsaren-runtime.test.mjs");
            }
            if (Files.isRegularFile(runtimeTest)) {
                step("Runtime tests", root, List.of("node", runtimeTest.toString()));
            } else if (Files.isRegularFile(root.resolve("package.json"))) {
                step("Runtime tests", root, List.of("npm", "test"));
            } else {
                System.out.println("==> Runtime tests skipped: no tests/runtime/melsaren-runtime.test.mjs or package.json");
            }
        }
        if (args.has("--smoke")) {
            Path smoke = root.resolve("scripts/smoke-test.sh");
            if (!Files.isRegularFile(smoke)) {
                // The app's own script wins. If neither script exists, the error names the
                // checkout path.
                smoke = checkout.resolve("scripts/smoke-test.sh");
            }
            if (!Files.isRegularFile(smoke)) {
                throw new CliException("No smoke test script at " + smoke);
            }
            step("Smoke test", root, List.of("bash", smoke.toString()));
        }
        // This line is reached only when every enabled step returned normally.
        System.out.println("All tests passed.");
    }

    private static void step(String name, Path root, List<String> command) {
        System.out.println("==> " + name + ": " + String.join(" ", command));
        int exitCode;
        try {
            // inheritIO streams the child's output live, and waitFor blocks until it exits.
            exitCode = ProcessSupport.builder(root, command).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new CliException("Could not start " + command.get(0) + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new CliException(name + " interrupted.");
        }
        if (exitCode != 0) {
            // The child's code becomes the command's exit code. For example, Maven exiting with 1
            // gives "Maven tests failed with exit code 1".
            throw new CliException(name + " failed with exit code " + exitCode, exitCode);
        }
    }

    /** A blank or absent option gives null, so the report uses its own default. */
    private static Path optionalPath(Path cwd, Args args, String name) {
        String value = args.option(name, "");
        // Relative values are resolved against cwd. For example, "build/../app.jvlpkg" from /work
        // becomes /work/app.jvlpkg.
        return value.isBlank() ? null : cwd.resolve(value).toAbsolutePath().normalize();
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren test [--skip-maven] [--skip-jvl] [--skip-runtime] [--smoke]
                  melsaren test checklist [--json] [--output <file>]
                  melsaren test performance [--package <file.jvlpkg>] [--bridge-smoke] [--json] [--output <file>]
                  melsaren test offline [--package <file.jvlpkg>] [--store <dir>] [--app-id <id>] [--json] [--output <file>]

                Without a subcommand, runs the app's Maven tests, the JVL check, runtime tests
                (tests/runtime/melsaren-runtime.test.mjs or npm test) and, with --smoke,
                scripts/smoke-test.sh, stopping at the first failure.
                """);
    }
}
