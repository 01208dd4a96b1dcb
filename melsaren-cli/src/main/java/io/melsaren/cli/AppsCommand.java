/*
 * Implements the "melsaren apps" command group: run resolves the store directory, builds one
 * package manager for it, normalizes the action name and dispatches to a private handler. Handlers
 * check how many positional operands there are, call the package manager, permission manager,
 * local database or app session, and print plain-text results to standard output. Failures from
 * those runtime layers become CliException messages in run, while file read and write errors are
 * wrapped where they happen. Display helpers derive trust level, law title and last activity from
 * files under the store and install root, reading single fields with a small regex extractor.
 */
package io.melsaren.cli;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInstallOptions;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.packages.JvlPackageManager;
import io.melsaren.runtime.permissions.MelsarenPermissionDeclaration;
import io.melsaren.runtime.permissions.MelsarenPermissionException;
import io.melsaren.runtime.permissions.MelsarenPermissionManager;
import io.melsaren.runtime.permissions.MelsarenPermissionState;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenLocalDatabaseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point for every "melsaren apps" subcommand. Each action reads its operands from the
 * positional list, where index 0 is the action itself, and fails with a usage CliException when
 * too few are given.
 */
final class AppsCommand {
    /**
     * Holds only static members, so the private constructor keeps the class from being
     * instantiated.
     */
    private AppsCommand() {
    }

    /**
     * The action is compared after NameStyle.kebab, so switch labels must match that function's
     * output, while the unknown-action error echoes the raw spelling the user typed.
     */
    static void run(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        // An empty action list prints help instead of failing, so a bare "melsaren apps" is not an
        // error.
        if (args.has("--help") || args.has("-h") || positional.isEmpty()) {
            help();
            return;
        }
        String action = NameStyle.kebab(positional.get(0));
        // The store defaults to ".melsaren/runtime" under cwd. It is made absolute and normalized
        // so every later resolve and printed path is stable regardless of how the option was
        // written.
        Path store = cwd.resolve(args.option("--store", ".melsaren/runtime"))
                .toAbsolutePath()
                .normalize();
        // Built once, before dispatch, for the resolved store; the package actions use it, and
        // actions that only need the store path ignore it.
        JvlPackageManager manager = JvlPackageManager.at(store);
        try {
            // Several actions accept aliases, such as "ls" for "list" and "rm" or "remove" for
            // "uninstall"; adding an alias here also calls for a matching help line.
            switch (action) {
                case "list", "ls" -> list(manager, store);
                case "update" -> update(cwd, args, positional, manager);
                case "enable" -> setEnabled(positional, manager, true);
                case "disable" -> setEnabled(positional, manager, false);
                case "rollback" -> rollback(positional, manager);
                case "uninstall", "remove", "rm" -> uninstall(positional, manager);
                case "openlogs", "logs" -> openLogs(store, args);
                case "data" -> data(cwd, store, args, positional);
                case "permissions", "perms" -> permissions(store, args, positional);
                case "law" -> law(store, args, positional);
                case "ota" -> ota(args, positional, manager);
                default -> throw new CliException("Unknown apps action '"
                        + positional.get(0)
                        + "'. Run: melsaren apps --help");
            }
        } catch (JvlPackageException failure) {
            throw new CliException(failure.getMessage());
        } catch (MelsarenPermissionException failure) {
            throw new CliException(failure.getMessage());
        } catch (MelsarenLocalDatabaseException failure) {
            throw new CliException(failure.getMessage());
        }
    }

    /**
     * Prints an "appId version" header followed by indented name, entry and install path for each
     * app, in the order installedApps returns them. An empty store gives one line naming the store
     * instead of an error.
     */
    private static void list(JvlPackageManager manager, Path store) {
        List<JvlInstalledApp> apps = manager.installedApps();
        if (apps.isEmpty()) {
            System.out.println("No Melsaren apps installed in " + store);
            return;
        }
        for (JvlInstalledApp app : apps) {
            System.out.println(app.appId() + " " + app.version());
            System.out.println("  name: " + app.packageInfo().name());
            System.out.println("  entry: " + app.entry());
            System.out.println("  path: " + app.installRoot());
        }
    }

    /**
     * Positional 1 is the package file, resolved against cwd and normalized, so "pkg/app.jvlpkg"
     * run from /work becomes /work/pkg/app.jvlpkg.
     */
    private static void update(Path cwd, Args args, List<String> positional, JvlPackageManager manager) {
        if (positional.size() < 2) {
            throw new CliException("Usage: melsaren apps update <file.jvlpkg> [--store <dir>] [--force] [--dev-mode] [--tps <uri>]");
        }
        Path packageFile = cwd.resolve(positional.get(1)).toAbsolutePath().normalize();
        // Options are built from the flags and then passed through withForce(true) before update
        // is called.
        JvlPackageInstallation installation = manager.update(packageFile, installOptions(args).withForce(true));
        // Warnings from the installation are printed before the success line, each prefixed with
        // "warning: ".
        printWarnings(installation);
        System.out.println("Updated "
                + installation.packageInfo().appId()
                + " "
                + installation.packageInfo().version()
                + " -> "
                + installation.installRoot());
    }

    /**
     * One method serves both enable and disable: the flag picks the manager call, the success
     * wording and the verb shown in the usage error. App id is positional 1 and version is
     * positional 2.
     */
    private static void setEnabled(List<String> positional, JvlPackageManager manager, boolean enabled) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren apps "
                    + (enabled ? "enable" : "disable")
                    + " <app-id> <version> [--store <dir>]");
        }
        String appId = positional.get(1);
        String version = positional.get(2);
        if (enabled) {
            manager.enable(appId, version);
            System.out.println("Enabled " + appId + " " + version);
        } else {
            manager.disable(appId, version);
            System.out.println("Disabled " + appId + " " + version);
        }
    }

    /**
     * Needs four positionals: app id at 1, the version being left at 2 and the target version at
     * 3. The confirmation echoes them in the same order.
     */
    private static void rollback(List<String> positional, JvlPackageManager manager) {
        if (positional.size() < 4) {
            throw new CliException("Usage: melsaren apps rollback <app-id> <from-version> <to-version> [--store <dir>]");
        }
        manager.rollback(positional.get(1), positional.get(2), positional.get(3));
        System.out.println("Rolled back " + positional.get(1) + " " + positional.get(2) + " -> " + positional.get(3));
    }

    /**
     * App id at positional 1 and version at positional 2; fewer than three positionals fails
     * before the manager is called.
     */
    private static void uninstall(List<String> positional, JvlPackageManager manager) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren apps uninstall <app-id> <version> [--store <dir>]");
        }
        String appId = positional.get(1);
        String version = positional.get(2);
        manager.uninstall(appId, version);
        System.out.println("Uninstalled " + appId + " " + version);
    }

    /**
     * Prints only the last lines of the store's openlogs.jsonl. A missing file is reported as a
     * plain message, not as an error.
     */
    private static void openLogs(Path store, Args args) {
        Path logs = store.resolve("openlogs.jsonl");
        if (!Files.isRegularFile(logs)) {
            System.out.println("No OpenLogs found: " + logs);
            return;
        }
        // The tail is checked before the file is read, so a bad --tail value fails even when the
        // log exists, and fails the same way for a huge file.
        int tail = parseTail(args.option("--tail", "50"));
        try {
            List<String> lines = Files.readAllLines(logs, StandardCharsets.UTF_8);
            int start = Math.max(0, lines.size() - tail);
            for (String line : lines.subList(start, lines.size())) {
                System.out.println(line);
            }
        } catch (IOException failure) {
            throw new CliException("Could not read OpenLogs " + logs + ": " + failure.getMessage());
        }
    }

    /**
     * Positional 1 is the data sub-action and positional 2 the app id; import also reads the
     * backup path from positional 3.
     */
    private static void data(Path cwd, Path store, Args args, List<String> positional) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren apps data <quota|export|import|reset> <app-id> [...] [--store <dir>]");
        }
        String action = NameStyle.kebab(positional.get(1));
        String appId = positional.get(2);
        // Each app's database is addressed by the shared "data" directory under the store together
        // with the app id; permissionsList opens it the same way to read usage.
        MelsarenLocalDatabase database = MelsarenLocalDatabase.at(store.resolve("data"), appId);
        switch (action) {
            case "quota" -> dataQuota(database);
            case "export" -> dataExport(cwd, args, database);
            case "import" -> dataImport(cwd, args, positional, database);
            case "reset" -> {
                database.reset();
                System.out.println("Reset local data for " + appId);
            }
            default -> throw new CliException("Unknown apps data action '"
                    + positional.get(1)
                    + "'. Expected quota, export, import, or reset.");
        }
    }

    /**
     * Prints the app id, then the current usage and the quota, both in bytes.
     */
    private static void dataQuota(MelsarenLocalDatabase database) {
        System.out.println(database.appId());
        System.out.println("  usageBytes: " + database.usageBytes());
        System.out.println("  quotaBytes: " + database.quotaBytes());
    }

    /**
     * With no --output (or a blank one) the JSON goes to standard output with no extra line, so it
     * can be redirected. Otherwise it is written to a file resolved against cwd and a confirmation
     * is printed.
     */
    private static void dataExport(Path cwd, Args args, MelsarenLocalDatabase database) {
        String json = database.exportJson();
        String output = args.option("--output", "");
        if (output.isBlank()) {
            System.out.println(json);
            return;
        }
        Path outputFile = cwd.resolve(output).toAbsolutePath().normalize();
        try {
            // Missing parent directories are created first, so an output path in a new folder
            // works.
            Files.createDirectories(outputFile.getParent());
            // A trailing newline is added. The default options of writeString create the file or
            // truncate an existing one.
            Files.writeString(outputFile, json + "\n", StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new CliException("Could not write app data export " + outputFile + ": " + failure.getMessage());
        }
        System.out.println("Exported local data for " + database.appId() + " -> " + outputFile);
    }

    /**
     * The backup path is positional 3, after the data sub-action and app id. Only the --replace
     * flag's presence is passed to importJson.
     */
    private static void dataImport(Path cwd, Args args, List<String> positional, MelsarenLocalDatabase database) {
        if (positional.size() < 4) {
            throw new CliException("Usage: melsaren apps data import <app-id> <backup.json> [--replace] [--store <dir>]");
        }
        Path inputFile = cwd.resolve(positional.get(3)).toAbsolutePath().normalize();
        try {
            // The file is read whole as UTF-8. Read errors become CliException here, while
            // failures raised by importJson propagate to run's handlers.
            database.importJson(Files.readString(inputFile, StandardCharsets.UTF_8), args.has("--replace"));
        } catch (IOException failure) {
            throw new CliException("Could not read app data import " + inputFile + ": " + failure.getMessage());
        }
        System.out.println("Imported local data for " + database.appId() + " from " + inputFile);
    }

    /**
     * A missing sub-action prints the permissions help instead of failing, matching the
     * bare-command behavior of run.
     */
    private static void permissions(Path store, Args args, List<String> positional) {
        if (positional.size() < 2) {
            permissionsHelp();
            return;
        }
        String action = NameStyle.kebab(positional.get(1));
        // The manager is bound to this store, and the handlers that take no store parameter get it
        // back through permissions.store() to load the app.
        MelsarenPermissionManager permissions = MelsarenPermissionManager.forStore(store);
        switch (action) {
            case "list", "ls" -> permissionsList(store, permissions, positional);
            case "request" -> permissionsRequest(permissions, args, positional);
            case "grant" -> permissionsGrant(permissions, args, positional);
            case "deny" -> permissionsDeny(permissions, args, positional);
            case "revoke" -> permissionsRevoke(permissions, args, positional);
            case "check" -> permissionsCheck(permissions, positional);
            default -> throw new CliException("Unknown apps permissions action '"
                    + positional.get(1)
                    + "'. Expected list, request, grant, deny, revoke, or check.");
        }
    }

    /**
     * Prints the app's metadata, its derived trust level and law title, the log paths, data usage
     * and last activity, then one block per permission state from permissions.list.
     */
    private static void permissionsList(Path store, MelsarenPermissionManager permissions, List<String> positional) {
        JvlInstalledApp app = permissionApp(store, positional, "melsaren apps permissions list <app-id> <version> [--store <dir>]");
        System.out.println(app.appId() + " " + app.version());
        System.out.println("  name: " + app.packageInfo().name());
        System.out.println("  publisher: " + app.packageInfo().publisher());
        System.out.println("  trustLevel: " + trustLevel(app));
        System.out.println("  law: " + lawTitle(app));
        System.out.println("  openlogsPolicy: " + app.installRoot().resolve("openlogs.policy.json"));
        System.out.println("  openlogs: " + store.resolve("openlogs.jsonl"));
        // Opens the app's local database only to read its current usage in bytes.
        System.out.println("  dataBytes: " + MelsarenLocalDatabase.at(store.resolve("data"), app.appId()).usageBytes());
        System.out.println("  networkUsageBytes: 0");
        System.out.println("  lastActivity: " + lastActivity(store, app.appId()));
        System.out.println("  permissions:");
        // Each state prints permission, granted, required and lowercased risk on one line; reason,
        // clear-explanation, special-approval and last-change lines appear only when the state
        // carries them.
        for (MelsarenPermissionState state : permissions.list(app)) {
            System.out.println("    " + state.permission()
                    + " granted=" + state.granted()
                    + " required=" + state.required()
                    + " risk=" + state.definition().risk().name().toLowerCase());
            if (!state.declarationReason().isBlank()) {
                System.out.println("      reason: " + state.declarationReason());
            }
            if (state.definition().requiresClearExplanation()) {
                System.out.println("      clearExplanation: required");
            }
            if (state.definition().requiresSpecialApproval()) {
                // Shown only for definitions that need special approval, as "granted" or
                // "required" according to the state's specialApproval flag.
                System.out.println("      specialApproval: " + (state.specialApproval() ? "granted" : "required"));
            }
            if (!state.action().isBlank()) {
                System.out.println("      lastChange: "
                        + state.action()
                        + " by "
                        + state.actor());
            }
        }
    }

    /**
     * The reason comes from the reason helper, so a declared reason can fill in for a missing
     * --reason. The actor defaults to "~local" and the tps option to an empty string.
     */
    private static void permissionsRequest(MelsarenPermissionManager permissions, Args args, List<String> positional) {
        JvlInstalledApp app = permissionApp(
                permissions.store(),
                positional,
                "melsaren apps permissions request <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]");
        String permission = permissionName(positional, "melsaren apps permissions request <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]");
        String reason = reason(args, app, permissions, permission);
        permissions.request(app, permission, args.option("--actor", "~local"), reason, args.option("--tps", ""));
        System.out.println("Requested " + permission + " for " + app.appId() + " " + app.version());
    }

    /**
     * Same operand handling and reason rule as request, plus the --special-approval flag passed
     * through as a boolean.
     */
    private static void permissionsGrant(MelsarenPermissionManager permissions, Args args, List<String> positional) {
        JvlInstalledApp app = permissionApp(
                permissions.store(),
                positional,
                "melsaren apps permissions grant <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--special-approval] [--tps <uri>] [--store <dir>]");
        String permission = permissionName(positional, "melsaren apps permissions grant <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--special-approval] [--tps <uri>] [--store <dir>]");
        String reason = reason(args, app, permissions, permission);
        permissions.grant(
                app,
                permission,
                args.option("--actor", "~local"),
                reason,
                args.has("--special-approval"),
                args.option("--tps", ""));
        System.out.println("Granted " + permission + " for " + app.appId() + " " + app.version());
    }

    /**
     * Unlike request and grant, the default reason here is a fixed sentence naming the permission;
     * the app's declarations are not consulted.
     */
    private static void permissionsDeny(MelsarenPermissionManager permissions, Args args, List<String> positional) {
        JvlInstalledApp app = permissionApp(
                permissions.store(),
                positional,
                "melsaren apps permissions deny <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]");
        String permission = permissionName(positional, "melsaren apps permissions deny <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]");
        String reason = args.option("--reason", "User denied " + permission + ".");
        permissions.deny(app, permission, args.option("--actor", "~local"), reason, args.option("--tps", ""));
        System.out.println("Denied " + permission + " for " + app.appId() + " " + app.version());
    }

    /**
     * The default reason is a fixed sentence that does not name the permission; actor and tps
     * defaults match the other permission actions.
     */
    private static void permissionsRevoke(MelsarenPermissionManager permissions, Args args, List<String> positional) {
        JvlInstalledApp app = permissionApp(
                permissions.store(),
                positional,
                "melsaren apps permissions revoke <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]");
        String permission = permissionName(positional, "melsaren apps permissions revoke <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]");
        String reason = args.option("--reason", "User revoked permission.");
        permissions.revoke(app, permission, args.option("--actor", "~local"), reason, args.option("--tps", ""));
        System.out.println("Revoked " + permission + " for " + app.appId() + " " + app.version());
    }

    /**
     * Read-only: prints declared, granted and risk, the special-approval lines only when the
     * definition needs them, and the last change only when one is recorded.
     */
    private static void permissionsCheck(MelsarenPermissionManager permissions, List<String> positional) {
        JvlInstalledApp app = permissionApp(permissions.store(), positional, "melsaren apps permissions check <app-id> <version> <permission> [--store <dir>]");
        String permission = permissionName(positional, "melsaren apps permissions check <app-id> <version> <permission> [--store <dir>]");
        MelsarenPermissionState state = permissions.check(app, permission);
        System.out.println(app.appId() + " " + app.version() + " " + permission);
        System.out.println("  declared: " + state.declared());
        System.out.println("  granted: " + state.granted());
        System.out.println("  risk: " + state.definition().risk().name().toLowerCase());
        if (state.definition().requiresSpecialApproval()) {
            System.out.println("  specialApprovalRequired: true");
            System.out.println("  specialApprovalGranted: " + state.specialApproval());
        }
        if (!state.action().isBlank()) {
            System.out.println("  lastChange: " + state.action() + " by " + state.actor());
        }
    }

    /**
     * Shared by the permission handlers. Positional layout: 0 "permissions", 1 sub-action, 2 app
     * id, 3 version, 4 permission. Fewer than four positionals gives the caller's usage text.
     */
    private static JvlInstalledApp permissionApp(Path store, List<String> positional, String usage) {
        if (positional.size() < 4) {
            throw new CliException("Usage: " + usage);
        }
        // Loads the installed app from the repository by the store, the app id and the version.
        return JvlInstalledAppRepository.load(store, positional.get(2), positional.get(3));
    }

    /**
     * Needs a fifth positional for the permission name. Callers call permissionApp first, so with
     * exactly four positionals the app is loaded before this usage error is raised.
     */
    private static String permissionName(List<String> positional, String usage) {
        if (positional.size() < 5) {
            throw new CliException("Usage: " + usage);
        }
        return positional.get(4);
    }

    /**
     * Picks the reason in this order: a non-blank --reason, then the reason of the first
     * declaration with that name and a non-blank reason, then a generated sentence. For example,
     * granting "camera" with neither gives "User approved camera."
     */
    private static String reason(Args args, JvlInstalledApp app, MelsarenPermissionManager permissions, String permission) {
        String reason = args.option("--reason", "");
        if (!reason.isBlank()) {
            return reason;
        }
        for (MelsarenPermissionDeclaration declaration : permissions.declarations(app)) {
            if (declaration.name().equals(permission) && !declaration.reason().isBlank()) {
                return declaration.reason();
            }
        }
        return "User approved " + permission + ".";
    }

    /**
     * A missing sub-action prints the law help. The only sub-action is accept, which also matches
     * "accepted".
     */
    private static void law(Path store, Args args, List<String> positional) {
        if (positional.size() < 2) {
            lawHelp();
            return;
        }
        String action = NameStyle.kebab(positional.get(1));
        switch (action) {
            case "accept", "accepted" -> lawAccept(store, args, positional);
            default -> throw new CliException("Unknown apps law action '"
                    + positional.get(1)
                    + "'. Expected accept.");
        }
    }

    /**
     * App id at positional 2 and version at positional 3, after "law" and "accept". The actor
     * defaults to "~local".
     */
    private static void lawAccept(Path store, Args args, List<String> positional) {
        if (positional.size() < 4) {
            throw new CliException("Usage: melsaren apps law accept <app-id> <version> [--actor <id>] [--tps <uri>] [--store <dir>]");
        }
        JvlInstalledApp app = JvlInstalledAppRepository.load(store, positional.get(2), positional.get(3));
        // The session is opened from the app's install root and the shared store, and the law
        // acceptance is recorded through that session.
        MelsarenAppSession.openFromStore(app.installRoot(), store).acceptLaw(
                args.option("--actor", "~local"),
                args.option("--tps", ""));
        System.out.println("Accepted Law for " + app.appId() + " " + app.version());
    }

    /**
     * A missing sub-action prints the OTA help. "installed" and "install" both lead to the same
     * handler.
     */
    private static void ota(Args args, List<String> positional, JvlPackageManager manager) {
        if (positional.size() < 2) {
            otaHelp();
            return;
        }
        String action = NameStyle.kebab(positional.get(1));
        switch (action) {
            case "installed", "install" -> otaInstalled(args, positional, manager);
            default -> throw new CliException("Unknown apps ota action '"
                    + positional.get(1)
                    + "'. Expected installed.");
        }
    }

    /**
     * The version is positional 2. The actor defaults to "~system" here, not "~local", and the
     * reason defaults to a fixed sentence.
     */
    private static void otaInstalled(Args args, List<String> positional, JvlPackageManager manager) {
        if (positional.size() < 3) {
            throw new CliException("Usage: melsaren apps ota installed <version> [--actor <id>] [--tps <uri>] [--reason <text>] [--store <dir>]");
        }
        String version = positional.get(2);
        manager.recordOtaUpdateInstalled(
                version,
                args.option("--actor", "~system"),
                args.option("--tps", ""),
                args.option("--reason", "OTA update installed."));
        System.out.println("Recorded OTA update installed " + version);
    }

    /**
     * Uses the "title" field of the app's law.json for display. A missing file, a read failure or
     * a blank title all fall back to the file's path.
     */
    private static String lawTitle(JvlInstalledApp app) {
        Path law = app.installRoot().resolve("law.json");
        if (!Files.isRegularFile(law)) {
            return law.toString();
        }
        String content;
        try {
            content = Files.readString(law, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return law.toString();
        }
        String title = jsonString(content, "title");
        return title.isBlank() ? law.toString() : title;
    }

    /**
     * Sorts the app into unsigned (no signature.jws), dev-signed (alg "JVL-DEV-SHA256"),
     * "signed:<alg>", plain "signed" when alg is blank, or "unknown" when the file can't be read.
     */
    private static String trustLevel(JvlInstalledApp app) {
        Path signature = app.installRoot().resolve("signature.jws");
        if (!Files.isRegularFile(signature)) {
            return "unsigned";
        }
        try {
            String content = Files.readString(signature, StandardCharsets.UTF_8);
            String alg = jsonString(content, "alg");
            if ("JVL-DEV-SHA256".equals(alg)) {
                return "dev-signed";
            }
            return alg.isBlank() ? "signed" : "signed:" + alg;
        } catch (IOException ignored) {
            return "unknown";
        }
    }

    /**
     * Scans every line of the shared OpenLogs file for the app and returns the createdAt of the
     * last matching line that has one. It returns "none" when the file or a match is missing, and
     * "unknown" on a read error.
     */
    private static String lastActivity(Path store, String appId) {
        Path logs = store.resolve("openlogs.jsonl");
        if (!Files.isRegularFile(logs)) {
            return "none";
        }
        try {
            String latest = "";
            for (String line : Files.readAllLines(logs, StandardCharsets.UTF_8)) {
                // Plain substring match on the compact form "appId":"<id>" with no spaces; lines
                // written with whitespace around the colon do not match.
                if (line.contains("\"appId\":\"" + appId + "\"")) {
                    String createdAt = jsonString(line, "createdAt");
                    if (!createdAt.isBlank()) {
                        // Later lines overwrite earlier ones, so the result is the last one in
                        // file order, not the greatest timestamp.
                        latest = createdAt;
                    }
                }
            }
            return latest.isBlank() ? "none" : latest;
        } catch (IOException ignored) {
            return "unknown";
        }
    }

    /**
     * Accepts only integers of at least 1. "abc", "0" and "-3" all end in the same CliException
     * that echoes the raw value.
     */
    private static int parseTail(String value) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed <= 0) {
                // Throwing NumberFormatException here sends zero and negative values into the same
                // catch as text that won't parse, so one message covers both.
                throw new NumberFormatException("tail must be positive");
            }
            return parsed;
        } catch (NumberFormatException failure) {
            throw new CliException("--tail must be a positive integer, got: " + value);
        }
    }

    /**
     * The constructor arguments are given in order: the --force flag, the --dev-mode flag, then
     * the tps option with an empty default.
     */
    private static JvlPackageInstallOptions installOptions(Args args) {
        return new JvlPackageInstallOptions(
                args.has("--force"),
                args.has("--dev-mode"),
                args.option("--tps", ""));
    }

    /**
     * Prints each installation warning on its own line, in the order the installation returns
     * them.
     */
    private static void printWarnings(JvlPackageInstallation installation) {
        for (String warning : installation.warnings()) {
            System.out.println("warning: " + warning);
        }
    }

    // Extracts the first string value for the key with a regex instead of a full JSON parser.
    private static String jsonString(String json, String key) {
        // Pattern.quote keeps the key literal, and the capture group allows escaped characters, so
        // for {"alg": "A\"B"} the key "alg" captures A\"B. Only the first occurrence anywhere in
        // the text counts, including one inside a nested object.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                .matcher(json == null ? "" : json);
        // The captured text has its common escapes replaced and is then trimmed, so the A\"B
        // capture yields A"B. No match, or null input, yields an empty string, which callers treat
        // as absent.
        return matcher.find() ? matcher.group(1)
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\t", "\t")
                .trim() : "";
    }

    /**
     * The text lists the actions handled by run and their sub-actions, but not the aliases, so it
     * must be updated by hand when a case is added.
     */
    private static void help() {
        System.out.println("""
                Usage:
                  melsaren apps list [--store <dir>]
                  melsaren apps update <file.jvlpkg> [--store <dir>] [--force] [--dev-mode] [--tps <uri>]
                  melsaren apps enable <app-id> <version> [--store <dir>]
                  melsaren apps disable <app-id> <version> [--store <dir>]
                  melsaren apps rollback <app-id> <from-version> <to-version> [--store <dir>]
                  melsaren apps uninstall <app-id> <version> [--store <dir>]
                  melsaren apps openlogs [--store <dir>] [--tail <n>]
                  melsaren apps data quota <app-id> [--store <dir>]
                  melsaren apps data export <app-id> [--store <dir>] [--output <backup.json>]
                  melsaren apps data import <app-id> <backup.json> [--store <dir>] [--replace]
                  melsaren apps data reset <app-id> [--store <dir>]
                  melsaren apps permissions list <app-id> <version> [--store <dir>]
                  melsaren apps permissions request <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions grant <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--special-approval] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions deny <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions revoke <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions check <app-id> <version> <permission> [--store <dir>]
                  melsaren apps law accept <app-id> <version> [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps ota installed <version> [--actor <id>] [--tps <uri>] [--reason <text>] [--store <dir>]
                """);
    }

    /**
     * Printed when "apps permissions" is given without a sub-action; its lines repeat the
     * permission lines of the main help.
     */
    private static void permissionsHelp() {
        System.out.println("""
                Usage:
                  melsaren apps permissions list <app-id> <version> [--store <dir>]
                  melsaren apps permissions request <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions grant <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--special-approval] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions deny <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions revoke <app-id> <version> <permission> [--reason <text>] [--actor <id>] [--tps <uri>] [--store <dir>]
                  melsaren apps permissions check <app-id> <version> <permission> [--store <dir>]
                """);
    }

    /**
     * Printed when "apps law" is given without a sub-action.
     */
    private static void lawHelp() {
        System.out.println("""
                Usage:
                  melsaren apps law accept <app-id> <version> [--actor <id>] [--tps <uri>] [--store <dir>]
                """);
    }

    /**
     * Printed when "apps ota" is given without a sub-action.
     */
    private static void otaHelp() {
        System.out.println("""
                Usage:
                  melsaren apps ota installed <version> [--actor <id>] [--tps <uri>] [--reason <text>] [--store <dir>]
                """);
    }
}
