/*
 * Runs a single AXIS intent from the command line. The intent JSON is read from a file or stdin
 * and parsed into an AxisRequest, with actor and TPS overrides applied. The request is executed by
 * an AxisLocalRouter rooted at the working directory plus store and catalog directories. The
 * response JSON is printed, and both a failed response and an AxisRuntimeException become a
 * CliException carrying the error code.
 */
package io.melsaren.cli;

import io.melsaren.runtime.axis.AxisLocalRouter;
import io.melsaren.runtime.axis.AxisRequest;
import io.melsaren.runtime.axis.AxisResponse;
import io.melsaren.runtime.axis.AxisRuntimeException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

final class AxisCommand {
    private AxisCommand() {
    }

    static void run(Path cwd, Args args) {
        // Index 0 is the "axis" subcommand itself, so positional values start after it.
        List<String> positional = args.positionalFrom(1);
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }
        // The action name is normalized before comparison, but the error message echoes the raw
        // token the user typed.
        String action = NameStyle.kebab(positional.get(0));
        if (!"run".equals(action)) {
            throw new CliException("Unknown axis action '" + positional.get(0) + "'. Run: melsaren axis --help");
        }
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren axis run <intent.json|-> [--store <dir>] [--catalog <dir>] [--actor <id>] [--tps <uri>]");
        }
        // Relative --store and --catalog values resolve against cwd, not the JVM's own working
        // directory, and are made absolute so the router gets stable paths.
        Path store = cwd.resolve(args.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
        Path catalog = cwd.resolve(args.option("--catalog", ".melsaren/store")).toAbsolutePath().normalize();
        try {
            AxisRequest request = AxisRequest.fromJson(readRequest(cwd, positional.get(1)))
                    .withOverrides(args.option("--actor", ""), args.option("--tps", ""));
            AxisResponse response = AxisLocalRouter.at(cwd, store, catalog).execute(request);
            // The response is printed before its status is checked, so a failed response still
            // reaches stdout in full before the command exits with an error.
            System.out.println(response.toJson());
            if (!response.ok()) {
                throw new CliException(response.errorCode() + ": " + response.message());
            }
        } catch (AxisRuntimeException e) {
            // Runtime failures are reported in the same "code: message" form as failed responses.
            throw new CliException(e.code() + ": " + e.getMessage());
        }
    }

    private static String readRequest(Path cwd, String value) {
        try {
            // A lone "-" reads the whole of stdin as UTF-8, so the intent can be piped in.
            if ("-".equals(value)) {
                return new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return Files.readString(cwd.resolve(value).toAbsolutePath().normalize(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CliException("Could not read AXIS intent " + value + ": " + e.getMessage());
        }
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren axis run <intent.json|-> [--store <dir>] [--catalog <dir>] [--actor <id>] [--tps <uri>]
                """);
    }
}
