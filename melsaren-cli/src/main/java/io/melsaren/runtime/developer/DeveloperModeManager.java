/*
 * Keeps a time-limited developer mode as one JSON state file under a store directory, backed by a
 * TickAuth grant kept in the same store. enable issues a grant and writes the state, and disable
 * revokes it and writes a disabled state. The web view, simulation, package, reload, cache and
 * console operations first call requireEnabled, which rereads the file and treats an inactive
 * grant as disabled. Each change overwrites the whole state file and then appends an event to
 * openlogs.jsonl through log. Console messages go to their own JSONL file, and the log queries and
 * the runtime report read these files back using plain text matching.
 */
package io.melsaren.runtime.developer;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.packages.JvlPackageInstallOptions;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.packages.JvlPackageManager;
import io.melsaren.runtime.tickauth.TickAuthException;
import io.melsaren.runtime.tickauth.TickAuthGrant;
import io.melsaren.runtime.tickauth.TickAuthManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

public final class DeveloperModeManager {
    /**
     * Scope passed to every grant that enable issues.
     */
    public static final String SCOPE = "developer.mode";
    /**
     * Stored in each grant, written into the enable log event and repeated in every runtime
     * report.
     */
    public static final String WARNING = "Developer Mode weakens runtime protection. Only enable it for trusted packages.";

    /**
     * Absolute and normalized root for state, console log, open log, grants, packages, data and
     * caches; normalizing it here keeps the startsWith check in clearAppCache comparing paths of
     * the same form.
     */
    private final Path store;
    /**
     * Holds the whole current state as a single JSON document that is overwritten on every change,
     * never appended to.
     */
    private final Path stateFile;
    private final Path consoleFile;
    private final OpenLogWriter openLogs;
    private final TickAuthManager tickAuth;

    private DeveloperModeManager(Path store) {
        this.store = store.toAbsolutePath().normalize();
        this.stateFile = this.store.resolve("developer-mode.json");
        this.consoleFile = this.store.resolve("developer-console.jsonl");
        // Events are written to openlogs.jsonl, the same path that openLogs and bridgeCalls later
        // read back.
        this.openLogs = OpenLogWriter.to(this.store.resolve("openlogs.jsonl"));
        // Grants are kept in the same store directory, so the grant id saved in the state file is
        // the one disable later revokes.
        this.tickAuth = TickAuthManager.at(this.store);
    }

    public static DeveloperModeManager at(Path store) {
        return new DeveloperModeManager(store);
    }

    public Path store() {
        return store;
    }

    public Path stateFile() {
        return stateFile;
    }

    public Path consoleFile() {
        return consoleFile;
    }

    /**
     * Rereads the file on each call; if the saved state is not active now, it is reported as
     * disabled without rewriting the file, so an expired state stays on disk until enable or
     * disable overwrites it.
     */
    public DeveloperModeState status() {
        DeveloperModeState state = readState();
        return state.activeAt(OffsetDateTime.now()) ? state : state.withEnabled(false);
    }

    /**
     * Issues the grant first, so if issue throws nothing is written. A null or blank subject
     * becomes ~developer, a null ttl becomes 30 minutes and a blank actor ~system. The new state
     * copies only the offline, low battery, no GPS and permission simulations from the previous
     * file; grant id, subject, app id, expiry and the web view flag are replaced.
     */
    public DeveloperModeState enable(String subject, Duration ttl, String appId, boolean webViewDebugging,
            String actor, String tps) {
        TickAuthGrant grant = tickAuth.issue(
                subject == null || subject.isBlank() ? "~developer" : subject,
                SCOPE,
                ttl == null ? Duration.ofMinutes(30) : ttl,
                DeveloperModeState.normalizeAppId(appId),
                "",
                WARNING,
                actor == null || actor.isBlank() ? "~system" : actor,
                tps == null ? "" : tps);
        DeveloperModeState previous = readState();
        DeveloperModeState state = new DeveloperModeState(
                true,
                grant.id(),
                grant.subject(),
                grant.appId(),
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(grant.expiresAt()),
                webViewDebugging,
                previous.offlineMode(),
                previous.lowBattery(),
                previous.noGps(),
                previous.permissionSimulations(),
                "");
        writeState(state);
        log("developer.mode.enabled", grant.appId(), "enabled", actor, tps,
                OpenLogEvent.jsonDetails(
                        "grantId", grant.id(),
                        "subject", grant.subject(),
                        "expiresAt", state.expiresAt(),
                        "warning", WARNING));
        return state;
    }

    /**
     * Needs no active grant, so it also clears a state whose grant has expired. Revocation is
     * attempted only when a grant id is recorded, and the disabled state is written and logged
     * even if revocation fails, with web view debugging always switched off.
     */
    public DeveloperModeState disable(String actor, String tps) {
        DeveloperModeState current = readState();
        if (!current.grantId().isBlank()) {
            try {
                tickAuth.revoke(current.grantId(),
                        actor == null || actor.isBlank() ? "~system" : actor,
                        tps == null ? "" : tps);
            } catch (TickAuthException ignored) {
                // A failed revocation does not stop disabling.
            }
        }
        DeveloperModeState state = current.withEnabled(false).withWebViewDebugging(false);
        writeState(state);
        log("developer.mode.disabled", current.appId(), "disabled", actor, tps,
                OpenLogEvent.jsonDetails("grantId", current.grantId()));
        return state;
    }

    /**
     * Rejected unless developer mode is active; only the web view flag changes, and the event type
     * names the new value.
     */
    public DeveloperModeState setWebViewDebugging(boolean enabled, String actor, String tps) {
        DeveloperModeState state = requireEnabled().withWebViewDebugging(enabled);
        writeState(state);
        log(enabled ? "developer.webview.debugging.enabled" : "developer.webview.debugging.disabled",
                state.appId(), enabled ? "enabled" : "disabled", actor, tps, "{}");
        return state;
    }

    /**
     * The log records the simulation name after normalizeSimulation and the flag as the text true
     * or false.
     */
    public DeveloperModeState simulate(String simulation, boolean enabled, String actor, String tps) {
        DeveloperModeState state = requireEnabled().withSimulation(simulation, enabled);
        writeState(state);
        log("developer.simulation.changed", state.appId(), enabled ? "enabled" : "disabled", actor, tps,
                OpenLogEvent.jsonDetails(
                        "simulation", DeveloperModeState.normalizeSimulation(simulation),
                        "enabled", Boolean.toString(enabled)));
        return state;
    }

    /**
     * The event's app id, permission and outcome are the normalized forms, and the outcome also
     * serves as the event result.
     */
    public DeveloperModeState simulatePermission(String appId, String permission, String outcome,
            String actor, String tps) {
        DeveloperModeState state = requireEnabled().withPermissionSimulation(appId, permission, outcome);
        writeState(state);
        String normalizedOutcome = DeveloperModeState.normalizePermissionOutcome(outcome);
        log("developer.simulation.changed", DeveloperModeState.normalizeAppId(appId), normalizedOutcome,
                actor, tps, OpenLogEvent.jsonDetails(
                        "simulation", "permission",
                        "permission", DeveloperModeState.normalizePermission(permission),
                        "outcome", normalizedOutcome));
        return state;
    }

    /**
     * Checks only that developer mode is active, then hands the file to this store's package
     * manager with both option flags set to true. The event records the installed app id and
     * version and the package file's absolute path.
     */
    public JvlPackageInstallation installLocalPackage(Path packageFile, String actor, String tps) {
        requireEnabled();
        JvlPackageInstallation installation = JvlPackageManager.at(store)
                .update(packageFile, new JvlPackageInstallOptions(
                        true,
                        true,
                        tps == null ? "" : tps));
        log("developer.package.installed", installation.packageInfo().appId(), "installed", actor, tps,
                OpenLogEvent.jsonDetails(
                        "version", installation.packageInfo().version(),
                        "packageFile", packageFile.toAbsolutePath().normalize().toString()));
        return installation;
    }

    /**
     * Loads the installed app for this id and version from the store and reloads a session opened
     * from its install root. A blank actor falls back to the grant subject, and this method itself
     * writes no open log event.
     */
    public void reloadApp(String appId, String version, String actor, String tps) {
        DeveloperModeState state = requireEnabled();
        JvlInstalledApp app = JvlInstalledAppRepository.load(store, appId, version);
        MelsarenAppSession.openFromStore(app.installRoot(), store)
                .reload(actor == null || actor.isBlank() ? state.subject() : actor, tps == null ? "" : tps);
    }

    public void clearAppCache(String appId, String actor, String tps) {
        requireEnabled();
        // The app id is normalized and the resolved path must still start with store/cache, so an
        // id that resolves outside it is rejected before anything is deleted. A blank id would
        // resolve to store/cache itself (every app's cache) and is rejected too.
        Path cacheRoot = store.resolve("cache").resolve(DeveloperModeState.normalizeAppId(appId)).normalize();
        if (!cacheRoot.startsWith(store.resolve("cache").normalize()) || cacheRoot.equals(store.resolve("cache").normalize())) {
            throw new DeveloperModeException("Invalid cache path for app: " + appId);
        }
        // A missing directory is not an error, so clearing an app with no cache still logs
        // cleared.
        deleteTree(cacheRoot);
        log("developer.cache.cleared", appId, "cleared", actor, tps,
                OpenLogEvent.jsonDetails("cacheRoot", cacheRoot.toString()));
    }

    /**
     * Writes one JSON object per line to the console file and also appends an open log event. A
     * blank level becomes log; a blank actor becomes the grant subject in the console line but
     * ~system in the open log event.
     */
    public void recordConsole(String appId, String level, String message, String actor, String tps) {
        DeveloperModeState state = requireEnabled();
        String normalizedAppId = DeveloperModeState.normalizeAppId(appId);
        String normalizedLevel = normalizeLevel(level);
        String normalizedMessage = message == null ? "" : message.trim();
        String createdAt = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
        String line = ("{"
                + "\"appId\":\"" + DeveloperModeState.escape(normalizedAppId) + "\","
                + "\"level\":\"" + DeveloperModeState.escape(normalizedLevel) + "\","
                + "\"message\":\"" + DeveloperModeState.escape(normalizedMessage) + "\","
                + "\"actor\":\"" + DeveloperModeState.escape(actor == null || actor.isBlank() ? state.subject() : actor) + "\","
                + "\"createdAt\":\"" + DeveloperModeState.escape(createdAt) + "\""
                + "}").trim();
        appendLine(consoleFile, line);
        log("developer.console.logged", normalizedAppId, normalizedLevel, actor, tps,
                OpenLogEvent.jsonDetails("level", normalizedLevel, "message", normalizedMessage));
    }

    /**
     * Both read the whole file on every call; a blank app id keeps all lines before the tail is
     * taken.
     */
    public List<String> consoleLogs(String appId, int tail) {
        return tail(filterLines(consoleFile, appId), tail);
    }

    public List<String> openLogs(String appId, int tail) {
        return tail(filterLines(store.resolve("openlogs.jsonl"), appId), tail);
    }

    /**
     * Filters by app id first, then keeps lines whose type starts with bridge.call., matched as
     * raw text in the line rather than by parsing the JSON.
     */
    public List<String> bridgeCalls(String appId, int tail) {
        List<String> lines = filterLines(store.resolve("openlogs.jsonl"), appId).stream()
                .filter(line -> line.contains("\"type\":\"bridge.call."))
                .toList();
        return tail(lines, tail);
    }

    /**
     * Assembles one JSON object by string formatting: the current status, every installed app with
     * the byte sizes of its data and cache directories, and the last tail lines of the console,
     * bridge call and open logs across all apps.
     */
    public String runtimeReport(int tail) {
        DeveloperModeState state = status();
        StringBuilder apps = new StringBuilder("[");
        boolean first = true;
        // The first flag puts commas only between entries, so three apps give [a,b,c] with no
        // leading comma.
        for (JvlInstalledApp app : JvlPackageManager.at(store).installedApps()) {
            if (!first) {
                apps.append(',');
            }
            first = false;
            apps.append("""
                    {"appId":"%s","version":"%s","name":"%s","entry":"%s","installRoot":"%s","dataBytes":%d,"cacheBytes":%d}"""
                    .formatted(
                            DeveloperModeState.escape(app.appId()),
                            DeveloperModeState.escape(app.version()),
                            DeveloperModeState.escape(app.packageInfo().name()),
                            DeveloperModeState.escape(app.entry()),
                            DeveloperModeState.escape(app.installRoot().toString()),
                            sizeOf(store.resolve("data").resolve(app.appId())),
                            sizeOf(store.resolve("cache").resolve(app.appId()))));
        }
        apps.append(']');
        return """
                {"generatedAt":"%s","store":"%s","warning":"%s","developerMode":%s,"installedApps":%s,"consoleLogs":%s,"bridgeCalls":%s,"openLogs":%s}
                """.formatted(
                DeveloperModeState.escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())),
                DeveloperModeState.escape(store.toString()),
                DeveloperModeState.escape(WARNING),
                state.toJson(),
                apps,
                jsonLines(consoleLogs("", tail)),
                jsonLines(bridgeCalls("", tail)),
                jsonLines(openLogs("", tail))).trim();
    }

    /**
     * Creates any missing parent directories and overwrites the target file. The export event is
     * logged only after a successful write and takes its app id from the current status.
     */
    public void exportRuntimeReport(Path output, int tail, String actor, String tps) {
        Path target = output.toAbsolutePath().normalize();
        try {
            Path parent = target.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(target, runtimeReport(tail) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DeveloperModeException("Could not write runtime report " + target + ": " + e.getMessage(), e);
        }
        log("developer.report.exported", status().appId(), "exported", actor, tps,
                OpenLogEvent.jsonDetails("output", target.toString()));
    }

    /**
     * Goes through status, so a state whose grant has expired counts as disabled and the call is
     * rejected.
     */
    private DeveloperModeState requireEnabled() {
        DeveloperModeState state = status();
        if (!state.enabled()) {
            throw new DeveloperModeException("Developer Mode is disabled. Run melsaren devmode enable first.");
        }
        return state;
    }

    /**
     * A missing file gives the disabled state, while read failures surface as
     * DeveloperModeException.
     */
    private DeveloperModeState readState() {
        if (!Files.isRegularFile(stateFile)) {
            return DeveloperModeState.disabled();
        }
        try {
            return DeveloperModeState.fromJson(Files.readString(stateFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DeveloperModeException("Could not read developer mode state " + stateFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * Files.writeString truncates by default, so the file is replaced. The store directory is
     * created on first use.
     */
    private void writeState(DeveloperModeState state) {
        try {
            Files.createDirectories(stateFile.getParent());
            Files.writeString(stateFile, state.toJson() + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DeveloperModeException("Could not write developer mode state " + stateFile + ": " + e.getMessage(), e);
        }
    }

    /**
     * Fills defaults so no event field is null: a blank actor becomes ~system and blank details
     * become {}.
     */
    private void log(String type, String appId, String result, String actor, String tps, String detailsJson) {
        openLogs.append(OpenLogEvent.create(
                type,
                appId == null ? "" : appId,
                "",
                tps == null ? "" : tps,
                actor == null || actor.isBlank() ? "~system" : actor,
                result == null ? "" : result,
                detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson));
    }

    /**
     * Matches the app id as the literal text "appId":"<id>" after trimming, so it must equal the
     * id exactly as written in the line. A null or blank id keeps every line, and a missing file
     * gives an empty list.
     */
    private static List<String> filterLines(Path path, String appId) {
        if (!Files.isRegularFile(path)) {
            return List.of();
        }
        try {
            String normalizedAppId = appId == null ? "" : appId.trim();
            return Files.readAllLines(path, StandardCharsets.UTF_8).stream()
                    .filter(line -> normalizedAppId.isBlank() || line.contains("\"appId\":\"" + normalizedAppId + "\""))
                    .toList();
        } catch (IOException e) {
            throw new DeveloperModeException("Could not read " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * A tail of zero or less means 50. For 120 lines and tail 10, start is 110 and the last 10
     * lines are returned; for 5 lines and tail 10, start is 0 and all 5 are returned. The result
     * is a subList view of the given list.
     */
    private static List<String> tail(List<String> lines, int tail) {
        int safeTail = tail <= 0 ? 50 : tail;
        int start = Math.max(0, lines.size() - safeTail);
        return lines.subList(start, lines.size());
    }

    /**
     * Builds a JSON array. A trimmed line that starts with { and ends with } is inserted as an
     * object; any other line becomes an escaped string element.
     */
    private static String jsonLines(List<String> lines) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            String line = lines.get(i).trim();
            if (line.startsWith("{") && line.endsWith("}")) {
                out.append(line);
            } else {
                out.append('"').append(DeveloperModeState.escape(line)).append('"');
            }
        }
        return out.append(']').toString();
    }

    /**
     * CREATE with APPEND adds to the end of an existing file or creates it if absent. Parent
     * directories are created first.
     */
    private static void appendLine(Path path, String line) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new DeveloperModeException("Could not write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Case and surrounding spaces are ignored, so " WARN " becomes warn. A null or blank level
     * becomes log, and any other value throws before anything is written.
     */
    private static String normalizeLevel(String level) {
        String normalized = level == null ? "" : level.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "debug", "info", "warn", "error", "log" -> normalized;
            case "" -> "log";
            default -> throw new DeveloperModeException("Unknown console log level: " + level);
        };
    }

    /**
     * An unreadable single file counts as 0, and a missing root or an IOException from the walk
     * gives 0, so the report is still produced.
     */
    private static long sizeOf(Path root) {
        try {
            if (!Files.exists(root)) {
                return 0;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                return walk.filter(Files::isRegularFile)
                        .mapToLong(path -> {
                            try {
                                return Files.size(path);
                            } catch (IOException e) {
                                return 0;
                            }
                        })
                        .sum();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Sorting paths in reverse order puts each child before its parent directory, for example
     * cache/app/x.bin before cache/app, so each directory is already empty when it is deleted.
     */
    private static void deleteTree(Path root) {
        try {
            if (!Files.exists(root)) {
                return;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException e) {
            throw new DeveloperModeException("Could not delete " + root + ": " + e.getMessage(), e);
        }
    }
}
