/*
 * Parses `melsaren devmode` subcommands, passes each to a DeveloperModeManager built for the store
 * directory, and prints the outcome to stdout. run picks a handler from the first positional
 * argument. The handlers read later positionals and options such as --actor, --tps, --app-id and
 * --tail, then make one manager call. parseOnOff, parseTail and parseDuration turn text into
 * values and throw CliException on bad input. Manager, package and authorization exceptions are
 * rewrapped as CliException carrying only their message, so the caller sees one error type.
 */
package io.melsaren.cli;

import io.melsaren.runtime.developer.DeveloperModeException;
import io.melsaren.runtime.developer.DeveloperModeManager;
import io.melsaren.runtime.developer.DeveloperModeState;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.tickauth.TickAuthException;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/**
 * Front end for `melsaren devmode`. Each action parses its own arguments and passes the work to
 * DeveloperModeManager, which keeps the state under the store directory. Results are printed to
 * stdout.
 */
final class DeveloperModeCommand {
    private DeveloperModeCommand() {
    }

    /**
     * Runs one devmode action. The positional list starts after the command word, so index 0 is
     * the action and later indexes are its operands. With no action, or with --help or -h
     * anywhere, only the usage text is printed and no manager is created. Otherwise the store path
     * is resolved and the manager built before the action is matched, so even an unknown action
     * resolves the store first.
     */
    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }

        // A relative --store is resolved against cwd, and an absolute one is used as given. The
        // default ".melsaren/runtime" therefore lands under the current directory.
        Path store = cwd.resolve(args.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
        DeveloperModeManager manager = DeveloperModeManager.at(store);
        // Aliases are matched against the NameStyle.kebab form of the action, but the error
        // message quotes the raw argument so the user sees what they typed.
        String action = NameStyle.kebab(positional.get(0));
        try {
            switch (action) {
                case "status" -> status(manager);
                case "enable", "on" -> enable(args, positional, manager);
                case "disable", "off" -> disable(args, manager);
                case "install", "sideload" -> install(cwd, args, positional, manager);
                case "webview-debugging", "webview-debug", "debugging" ->
                        webViewDebugging(args, positional, manager);
                case "console" -> console(args, positional, manager);
                // bridge-calls and openlogs read their options the same way: an absent --app-id is
                // passed on as an empty string, and --tail defaults to 50. printLines supplies the
                // message for an empty result.
                case "bridge-calls", "bridge" -> printLines(
                        manager.bridgeCalls(args.option("--app-id", ""), parseTail(args.option("--tail", "50"))),
                        "No bridge calls found."
                );
                case "openlogs", "logs" -> printLines(
                        manager.openLogs(args.option("--app-id", ""), parseTail(args.option("--tail", "50"))),
                        "No OpenLogs found."
                );
                case "simulate" -> simulate(args, positional, manager);
                case "reload" -> reload(args, positional, manager);
                case "clear-cache", "cache-clear" -> clearCache(args, positional, manager);
                case "report", "export-report" -> report(cwd, args, manager);
                default -> throw new CliException("Unknown devmode action '" + positional.get(0) + "'. Run: melsaren devmode --help");
            }
        } catch (DeveloperModeException | TickAuthException | JvlPackageException | IllegalArgumentException e) {
            throw new CliException(e.getMessage());
        }
    }

    /**
     * Prints the stored state whether or not Developer Mode is on. Permission simulations are
     * shown only as a count, not listed.
     */
    private static void status(DeveloperModeManager manager) {
        DeveloperModeState state = manager.status();
        System.out.println("Developer Mode: " + (state.enabled() ? "enabled" : "disabled"));
        System.out.println("  warning: Developer Mode weakens runtime protection. Only enable it for trusted packages.");
        System.out.println("  state: " + manager.stateFile());
        System.out.println("  subject: " + state.subject());
        System.out.println("  appId: " + state.appId());
        System.out.println("  grantId: " + state.grantId());
        System.out.println("  expiresAt: " + state.expiresAt());
        System.out.println("  webViewDebugging: " + state.webViewDebugging());
        System.out.println("  offlineMode: " + state.offlineMode());
        System.out.println("  lowBattery: " + state.lowBattery());
        System.out.println("  noGps: " + state.noGps());
        System.out.println("  permissionSimulations: " + state.permissionSimulations().size());
    }

    private static void enable(Args args, List<String> positional, DeveloperModeManager manager) {
        // The subject comes from --subject first, then the second positional, then ~developer. So
        // `devmode enable alice --subject bob` uses bob.
        String subject = args.option("--subject", positional.size() > 1 ? positional.get(1) : "~developer");
        // enable and disable record the actor as ~system by default, while the other changing
        // actions default to ~developer. The arguments are evaluated before the call, so a bad
        // --ttl fails in parseDuration before the manager is reached.
        DeveloperModeState state = manager.enable(
                subject,
                parseDuration(args.option("--ttl", "30m")),
                args.option("--app-id", ""),
                args.has("--webview-debugging"),
                args.option("--actor", "~system"),
                args.option("--tps", "")
        );
        System.out.println("Enabled Developer Mode");
        System.out.println("  warning: Developer Mode weakens runtime protection. Only enable it for trusted packages.");
        System.out.println("  subject: " + state.subject());
        System.out.println("  grantId: " + state.grantId());
        System.out.println("  expiresAt: " + state.expiresAt());
        System.out.println("  webViewDebugging: " + state.webViewDebugging());
    }

    private static void disable(Args args, DeveloperModeManager manager) {
        manager.disable(args.option("--actor", "~system"), args.option("--tps", ""));
        System.out.println("Disabled Developer Mode");
    }

    /**
     * A relative package path is resolved against cwd, not against the store. Installation
     * warnings are printed before the success line, which shows the appId and version taken from
     * the installed package info.
     */
    private static void install(Path cwd, Args args, List<String> positional, DeveloperModeManager manager) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren devmode install <file.jvlpkg> [--store <dir>] [--actor <id>] [--tps <uri>]");
        }
        Path packageFile = cwd.resolve(positional.get(1)).toAbsolutePath().normalize();
        JvlPackageInstallation installation = manager.installLocalPackage(
                packageFile,
                args.option("--actor", "~developer"),
                args.option("--tps", "")
        );
        installation.warnings().forEach(warning -> System.out.println("warning: " + warning));
        System.out.println("Installed local package " + installation.packageInfo().appId() + " " + installation.packageInfo().version());
        System.out.println("  path: " + installation.installRoot());
    }

    /**
     * The second positional must be one of the words parseOnOff accepts; otherwise CliException is
     * thrown before the manager is called.
     */
    private static void webViewDebugging(Args args, List<String> positional, DeveloperModeManager manager) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren devmode webview-debugging <on|off> [--store <dir>]");
        }
        boolean enabled = parseOnOff(positional.get(1));
        manager.setWebViewDebugging(enabled, args.option("--actor", "~developer"), args.option("--tps", ""));
        System.out.println((enabled ? "Enabled" : "Disabled") + " WebView debugging");
    }

    /**
     * With no subaction this prints the console usage and returns rather than raising an error.
     */
    private static void console(Args args, List<String> positional, DeveloperModeManager manager) {
        if (positional.size() < 2) {
            consoleHelp();
            return;
        }
        String action = NameStyle.kebab(positional.get(1));
        switch (action) {
            case "list", "logs", "tail" -> printLines(
                    manager.consoleLogs(args.option("--app-id", ""), parseTail(args.option("--tail", "50"))),
                    "No console logs found."
            );
            // The app id, level and message must be three separate positionals, so a message with
            // spaces has to arrive as one quoted argument. The level is passed on without any
            // check here.
            case "add", "record" -> {
                if (positional.size() < 5) {
                    throw new CliException("Usage: melsaren devmode console add <app-id> <level> <message> [--store <dir>]");
                }
                manager.recordConsole(
                        positional.get(2),
                        positional.get(3),
                        positional.get(4),
                        args.option("--actor", "~developer"),
                        args.option("--tps", "")
                );
                System.out.println("Recorded console log for " + positional.get(2));
            }
            default -> throw new CliException("Unknown devmode console action '" + positional.get(1) + "'. Expected list or add.");
        }
    }

    /**
     * Fewer than three positionals prints the simulate help. A permission simulation then needs
     * two more operands and has its own stricter size test. Any other name, e.g. `simulate
     * low-battery on`, goes to manager.simulate in its kebab form, and no name check is done here.
     */
    private static void simulate(Args args, List<String> positional, DeveloperModeManager manager) {
        if (positional.size() < 3) {
            simulateHelp();
            return;
        }
        String simulation = NameStyle.kebab(positional.get(1));
        if ("permission".equals(simulation) || "permissions".equals(simulation)) {
            if (positional.size() < 5) {
                throw new CliException("Usage: melsaren devmode simulate permission <app-id> <permission> <granted|denied|default> [--store <dir>]");
            }
            manager.simulatePermission(positional.get(2), positional.get(3), positional.get(4), args.option("--actor", "~developer"), args.option("--tps", ""));
            System.out.println("Set permission simulation " + positional.get(2) + " " + positional.get(3) + " -> " + positional.get(4));
            return;
        }
        boolean enabled = parseOnOff(positional.get(2));
        manager.simulate(simulation, enabled, args.option("--actor", "~developer"), args.option("--tps", ""));
        System.out.println((enabled ? "Enabled" : "Disabled") + " simulation " + simulation);
    }

    /**
     * The app id and version go to the manager exactly as typed.
     */
    private static void reload(Args args, List<String> positional, DeveloperModeManager manager) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren devmode reload <app-id> <version> [--store <dir>] [--actor <id>] [--tps <uri>]");
        }
        manager.reloadApp(positional.get(1), positional.get(2), args.option("--actor", "~developer"), args.option("--tps", ""));
        System.out.println("Reloaded " + positional.get(1) + " " + positional.get(2));
    }

    private static void clearCache(Args args, List<String> positional, DeveloperModeManager manager) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren devmode clear-cache <app-id> [--store <dir>] [--actor <id>] [--tps <uri>]");
        }
        manager.clearAppCache(positional.get(1), args.option("--actor", "~developer"), args.option("--tps", ""));
        System.out.println("Cleared app cache for " + positional.get(1));
    }

    /**
     * The default tail here is 100, not the 50 used by the log listings. A blank --output prints
     * the report to stdout and passes no actor. Otherwise the target is resolved against cwd, and
     * the export call also receives --actor and --tps.
     */
    private static void report(Path cwd, Args args, DeveloperModeManager manager) {
        int tail = parseTail(args.option("--tail", "100"));
        String output = args.option("--output", "");
        if (output.isBlank()) {
            System.out.println(manager.runtimeReport(tail));
            return;
        }
        Path target = cwd.resolve(output).toAbsolutePath().normalize();
        manager.exportRuntimeReport(target, tail, args.option("--actor", "~developer"), args.option("--tps", ""));
        System.out.println("Exported runtime report -> " + target);
    }

    /**
     * Prints one list item per line, or the fallback message when the list is empty.
     */
    private static void printLines(List<String> lines, String emptyMessage) {
        if (lines.isEmpty()) {
            System.out.println(emptyMessage);
            return;
        }
        for (String line : lines) {
            System.out.println(line);
        }
    }

    /**
     * Accepts five words for each state after trimming and lowercasing with Locale.ROOT, so " ON "
     * and "Yes" both work. A null value becomes the empty string and reaches the error branch,
     * whose message quotes the original value.
     */
    private static boolean parseOnOff(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "on", "enable", "enabled", "true", "yes" -> true;
            case "off", "disable", "disabled", "false", "no" -> false;
            default -> throw new CliException("Expected on or off, got: " + value);
        };
    }

    /**
     * Zero and negative values throw NumberFormatException inside the try so they share the catch
     * with non-numeric text. "0", "-5" and "abc" therefore all yield the same --tail CliException.
     */
    private static int parseTail(String value) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed <= 0) {
                throw new NumberFormatException("tail must be positive");
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new CliException("--tail must be a positive integer, got: " + value);
        }
    }

    /**
     * Accepts digits followed by one unit s, m, h or d, or the word "session", which is a fixed
     * one hour. Example: "90M" lowercases to "90m", the amount is 90, and the result is
     * Duration.ofMinutes(90). Forms like "1h30m", "1.5h" or a bare number fail the regex and throw
     * CliException.
     */
    static Duration parseDuration(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("session")) {
            return Duration.ofHours(1);
        }
        if (!normalized.matches("[0-9]+[smhd]")) {
            throw new CliException("--ttl must look like 30s, 5m, 1h, 1d, or session.");
        }
        long amount = Long.parseLong(normalized.substring(0, normalized.length() - 1));
        return switch (normalized.charAt(normalized.length() - 1)) {
            case 's' -> Duration.ofSeconds(amount);
            case 'm' -> Duration.ofMinutes(amount);
            case 'h' -> Duration.ofHours(amount);
            case 'd' -> Duration.ofDays(amount);
            default -> throw new CliException("--ttl must look like 30s, 5m, 1h, 1d, or session.");
        };
    }

    private static void help() {
        System.out.println("""
Usage:
  melsaren devmode status [--store <dir>]
  melsaren devmode enable [--subject <~developer>] [--ttl <30m>] [--app-id <id>] [--webview-debugging] [--store <dir>]
  melsaren devmode disable [--store <dir>]
  melsaren devmode install <file.jvlpkg> [--store <dir>]
  melsaren devmode webview-debugging <on|off> [--store <dir>]
  melsaren devmode console list [--app-id <id>] [--tail <n>] [--store <dir>]
  melsaren devmode console add <app-id> <log|debug|info|warn|error> <message> [--store <dir>]
  melsaren devmode bridge-calls [--app-id <id>] [--tail <n>] [--store <dir>]
  melsaren devmode openlogs [--app-id <id>] [--tail <n>] [--store <dir>]
  melsaren devmode simulate <offline|low-battery|no-gps> <on|off> [--store <dir>]
  melsaren devmode simulate permission <app-id> <permission> <granted|denied|default> [--store <dir>]
  melsaren devmode reload <app-id> <version> [--store <dir>]
  melsaren devmode clear-cache <app-id> [--store <dir>]
  melsaren devmode report [--output <report.json>] [--tail <n>] [--store <dir>]
""");
    }

    private static void consoleHelp() {
        System.out.println("""
Usage:
  melsaren devmode console list [--app-id <id>] [--tail <n>] [--store <dir>]
  melsaren devmode console add <app-id> <log|debug|info|warn|error> <message> [--store <dir>]
""");
    }

    private static void simulateHelp() {
        System.out.println("""
Usage:
  melsaren devmode simulate <offline|low-battery|no-gps> <on|off> [--store <dir>]
  melsaren devmode simulate permission <app-id> <permission> <granted|denied|default> [--store <dir>]
""");
    }
}
