/*
 * Dispatches AXIS intent requests to local runtime services: opening apps, installing packages,
 * granting permissions, storing notes and messages per app, searching files, and recording
 * automation and assistant triggers. execute writes a received event to openlogs.jsonl in the
 * runtime store, then runs the handler chosen by the intent name, then writes an executed or
 * failed event. Any RuntimeException a handler throws becomes an error AxisResponse instead of
 * escaping. Handlers that act on an app first call loadInstalledApp, which takes an exact version
 * or the highest installed one ranked by compareVersions. Note and message writes go through the
 * local database bridge, and every result is a JSON string built by hand with AxisJson.escape.
 */
package io.melsaren.runtime.axis;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.appstore.JvlAppStore;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.packages.JvlPackageInstallOptions;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.packages.JvlPackageManager;
import io.melsaren.runtime.permissions.MelsarenPermissionManager;
import io.melsaren.runtime.permissions.MelsarenPermissionState;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenLocalDatabaseBridge;
import io.melsaren.runtime.storage.MelsarenLocalRecord;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * AXIS router for local intents. Every request is recorded in the runtime
 * store's OpenLogs, and intents are served by local runtime services.
 */
public final class AxisLocalRouter {
    /**
     * Orders installed apps by version so that max picks the newest. The comparison is numeric per
     * dotted part, a pre-release sorts below its release, and plain string order breaks any
     * remaining tie.
     */
    private static final Comparator<JvlInstalledApp> VERSION_ORDER =
            (left, right) -> compareVersions(left.version(), right.version());

    /**
     * Base that relative packageFile paths are resolved against.
     */
    private final Path workspace;
    /**
     * Root holding installed apps, per-app data under "data" and the OpenLogs file. Every service
     * the router calls is opened at this path.
     */
    private final Path runtimeStore;
    /**
     * Catalog root used for store installs when the request names no packageFile.
     */
    private final Path catalogRoot;
    /**
     * One writer shared by execute's lifecycle events, the search, automation and assistant
     * events, and the storage bridge, so all of them land in the same openlogs.jsonl.
     */
    private final OpenLogWriter openLogs;

    /**
     * Makes all three paths absolute and normalized up front, so paths resolved from them later
     * are absolute too.
     */
    private AxisLocalRouter(Path workspace, Path runtimeStore, Path catalogRoot) {
        this.workspace = workspace.toAbsolutePath().normalize();
        this.runtimeStore = runtimeStore.toAbsolutePath().normalize();
        this.catalogRoot = catalogRoot.toAbsolutePath().normalize();
        this.openLogs = OpenLogWriter.to(this.runtimeStore.resolve("openlogs.jsonl"));
    }

    /**
     * Only way to build a router; it does no I/O beyond opening the OpenLogs writer.
     */
    public static AxisLocalRouter at(Path workspace, Path runtimeStore, Path catalogRoot) {
        return new AxisLocalRouter(workspace, runtimeStore, catalogRoot);
    }

    public AxisResponse execute(AxisRequest request) {
        // Written before the try block, so a received event exists even when the handler fails.
        // safeAppId is used because a missing or malformed appId must not throw while logging; it
        // logs "" instead.
        logAxis("axis.intent.received", request, safeAppId(request.argsJson()), "received", "{}");
        try {
            // Each intent name maps to one handler, and a pair of names on one case are aliases
            // for the same handler. An unknown name throws inside the try, so it comes back as an
            // axis.intent_unknown error response rather than an exception.
            AxisResponse response = switch (request.intent()) {
                case "app.open" -> openApp(request);
                case "app.install" -> installApp(request);
                case "permission.grant" -> grantPermission(request);
                case "note.create" -> createNote(request);
                case "whisper.send", "message.send" -> sendWhisper(request);
                case "file.search", "files.search" -> searchFiles(request);
                case "automation.run" -> runAutomation(request);
                case "assistant.trigger", "assistant.action" -> triggerAssistant(request);
                default -> throw new AxisRuntimeException("axis.intent_unknown", "Unknown AXIS intent: " + request.intent());
            };
            logAxis("axis.intent.executed", request, safeAppId(request.argsJson()), "ok", "{}");
            return response;
        } catch (AxisRuntimeException e) {
            logAxis("axis.intent.failed", request, safeAppId(request.argsJson()), e.code(),
                    OpenLogEvent.jsonDetails("code", e.code(), "message", e.getMessage()));
            return AxisResponse.error(request.id(), request.intent(), e.code(), e.getMessage());
        } catch (RuntimeException e) {
            // Some exceptions carry no message, so the class name, such as NullPointerException,
            // is used to keep the error text non-empty.
            String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            logAxis("axis.intent.failed", request, safeAppId(request.argsJson()), "axis.runtime_error",
                    OpenLogEvent.jsonDetails("code", "axis.runtime_error", "message", message));
            return AxisResponse.error(request.id(), request.intent(), "axis.runtime_error", message);
        }
    }

    /**
     * Loads the app, the named version or the newest installed one, starts a session for it as the
     * request's actor under its TPS, and reports the session state in lowercase next to the app's
     * id, version and install root.
     */
    private AxisResponse openApp(AxisRequest request) {
        String args = request.argsJson();
        JvlInstalledApp app = loadInstalledApp(requiredAppId(args), AxisJson.string(args, "version"));
        MelsarenAppSession session = MelsarenAppSession.openFromStore(app.installRoot(), runtimeStore);
        session.start(request.actor(), request.tps());
        return AxisResponse.ok(request.id(), request.intent(),
                appJson(app, "\"state\":\"" + AxisJson.escape(session.state().name().toLowerCase(java.util.Locale.ROOT)) + "\""));
    }

    private AxisResponse installApp(AxisRequest request) {
        String args = request.argsJson();
        // force and devMode are passed to the installer along with the request TPS. devMode falls
        // back to the "developerMode" key, then to false.
        boolean force = AxisJson.bool(args, "force", false);
        boolean devMode = AxisJson.bool(args, "devMode", AxisJson.bool(args, "developerMode", false));
        JvlPackageInstallOptions options = new JvlPackageInstallOptions(force, devMode, request.tps());
        JvlPackageInstallation installation;
        String packageFile = AxisJson.string(args, "packageFile");
        // A non-blank packageFile installs that local file, resolved against the workspace when
        // relative. Otherwise appId is required and the catalog installs it, with a blank version
        // left to the catalog to decide.
        if (!packageFile.isBlank()) {
            installation = JvlPackageManager.at(runtimeStore).install(resolvePath(packageFile), options);
        } else {
            installation = JvlAppStore.at(catalogRoot).install(
                    requiredAppId(args),
                    AxisJson.string(args, "version"),
                    runtimeStore,
                    options
            );
        }
        return AxisResponse.ok(request.id(), request.intent(), installationJson(installation));
    }

    /**
     * Grants the named permission to an installed app and returns the stored permission state. A
     * blank reason becomes "AXIS grant for <permission>.", and specialApproval defaults to false.
     */
    private AxisResponse grantPermission(AxisRequest request) {
        String args = request.argsJson();
        JvlInstalledApp app = loadInstalledApp(requiredAppId(args), AxisJson.string(args, "version"));
        String permission = AxisJson.requiredString(args, "permission");
        String justification = AxisJson.string(args, "reason");
        if (justification.isBlank()) {
            justification = "AXIS grant for " + permission + ".";
        }
        MelsarenPermissionState state = MelsarenPermissionManager.forStore(runtimeStore)
                .grant(app, permission, request.actor(), justification, AxisJson.bool(args, "specialApproval", false), request.tps());
        return AxisResponse.ok(request.id(), request.intent(),
                ("{\"appId\":\"%s\",\"version\":\"%s\",\"permission\":\"%s\",\"granted\":%s,\"updatedTps\":\"%s\"}\n")
                        .formatted(
                                AxisJson.escape(state.appId()),
                                AxisJson.escape(state.version()),
                                AxisJson.escape(state.permission()),
                                Boolean.toString(state.granted()),
                                AxisJson.escape(state.updatedTps())
                        ).trim());
    }

    private AxisResponse createNote(AxisRequest request) {
        String args = request.argsJson();
        String appId = requiredAppId(args);
        // The result is discarded; this call only fails the request when the app, or the requested
        // version, is not installed.
        loadInstalledApp(appId, AxisJson.string(args, "version"));
        String record = AxisJson.objectField(args, "record");
        // A "record" object argument is stored as it is. Only without one is a record built from
        // title and body: at least one must be non-blank, and a blank title becomes "Untitled", so
        // a body of "hi" alone stores {"title":"Untitled","body":"hi"}.
        if (record.isBlank()) {
            String title = AxisJson.string(args, "title");
            String body = firstString(args, "body", "text");
            if (title.isBlank() && body.isBlank()) {
                throw new AxisRuntimeException("axis.invalid_request", "note.create requires title, body, or record.");
            }
            record = "{\"title\":\"" + AxisJson.escape(title.isBlank() ? "Untitled" : title)
                    + "\",\"body\":\"" + AxisJson.escape(body) + "\"}";
        }
        String id = AxisJson.string(args, "id");
        // Without a caller id a fresh one is made, "note_" followed by 32 hex digits from a random
        // UUID with the dashes removed, so each call creates a new row. A given id writes to that
        // row instead.
        if (id.isBlank()) {
            id = "note_" + UUID.randomUUID().toString().replace("-", "");
        }
        return AxisResponse.ok(request.id(), request.intent(), storeRecord(request, appId, "notes", id, record));
    }

    /**
     * Checks the app is installed, then stores the message as a whisper-channel record in the
     * app's "messages" table. "to" is required, the body comes from "body" or else "message", and
     * a missing id becomes "message_" plus 32 hex digits.
     */
    private AxisResponse sendWhisper(AxisRequest request) {
        String args = request.argsJson();
        String appId = requiredAppId(args);
        loadInstalledApp(appId, AxisJson.string(args, "version"));
        String to = AxisJson.requiredString(args, "to");
        String body = firstString(args, "body", "message");
        if (body.isBlank()) {
            throw new AxisRuntimeException("axis.invalid_request", "whisper.send requires body or message.");
        }
        String id = AxisJson.string(args, "id");
        if (id.isBlank()) {
            id = "message_" + UUID.randomUUID().toString().replace("-", "");
        }
        String record = "{\"channel\":\"whisper\",\"to\":\"" + AxisJson.escape(to)
                + "\",\"body\":\"" + AxisJson.escape(body) + "\"}";
        return AxisResponse.ok(request.id(), request.intent(), storeRecord(request, appId, "messages", id, record));
    }

    /**
     * Does a case-insensitive substring search over the app's "files" and "attachments" tables,
     * files first. A row matches when the lowercased query occurs in its id or in its raw record
     * JSON, so field names match as well as values.
     */
    private AxisResponse searchFiles(AxisRequest request) {
        String args = request.argsJson();
        String appId = requiredAppId(args);
        loadInstalledApp(appId, AxisJson.string(args, "version"));
        String query = AxisJson.requiredString(args, "query");
        String needle = query.toLowerCase(java.util.Locale.ROOT);
        MelsarenLocalDatabase database = MelsarenLocalDatabase.at(runtimeStore.resolve("data"), appId);
        List<String> tables = List.of("files", "attachments");
        StringBuilder matches = new StringBuilder();
        int count = 0;
        // count both numbers the matches and tells the loop when to write a comma separator, so
        // the first match has none before it.
        for (String table : tables) {
            for (MelsarenLocalRecord row : database.list(table)) {
                boolean matched = row.id().toLowerCase(java.util.Locale.ROOT).contains(needle)
                        || row.recordJson().toLowerCase(java.util.Locale.ROOT).contains(needle);
                if (!matched) {
                    continue;
                }
                if (count > 0) {
                    matches.append(',');
                }
                matches.append("{\"table\":\"").append(AxisJson.escape(table))
                        .append("\",\"id\":\"").append(AxisJson.escape(row.id()))
                        .append("\",\"updatedAt\":\"").append(AxisJson.escape(row.updatedAt()))
                        .append("\",\"record\":").append(row.recordJson()).append('}');
                count++;
            }
        }
        // Adds a search event holding the query and match count, separate from execute's own
        // events, so one search writes three log lines.
        openLogs.append(OpenLogEvent.create(
                "file.search.executed",
                appId,
                "storage.local",
                request.tps(),
                request.actor(),
                "searched",
                OpenLogEvent.jsonDetails("requestId", request.id(), "query", query, "count", Integer.toString(count))
        ));
        return AxisResponse.ok(request.id(), request.intent(),
                "{\"appId\":\"" + AxisJson.escape(appId)
                        + "\",\"query\":\"" + AxisJson.escape(query)
                        + "\",\"count\":" + count
                        + ",\"matches\":[" + matches + "]}");
    }

    /**
     * Does not look up or run anything. It only checks that a name is present, under "name" or
     * "automation", logs an automation.run event, and reports status "recorded". appId is optional
     * and logs as "" when it is absent or invalid.
     */
    private AxisResponse runAutomation(AxisRequest request) {
        String args = request.argsJson();
        String name = firstString(args, "name", "automation");
        if (name.isBlank()) {
            throw new AxisRuntimeException("axis.invalid_request", "automation.run requires name.");
        }
        String appId = safeAppId(args);
        openLogs.append(OpenLogEvent.create(
                "automation.run",
                appId,
                "",
                request.tps(),
                request.actor(),
                "recorded",
                OpenLogEvent.jsonDetails("requestId", request.id(), "name", name)
        ));
        return AxisResponse.ok(request.id(), request.intent(),
                "{\"name\":\"" + AxisJson.escape(name) + "\",\"status\":\"recorded\"}");
    }

    /**
     * Same shape as runAutomation: it needs "action" or else "prompt", logs
     * assistant.action.triggered, and returns status "queued" without checking any app.
     */
    private AxisResponse triggerAssistant(AxisRequest request) {
        String args = request.argsJson();
        String action = firstString(args, "action", "prompt");
        if (action.isBlank()) {
            throw new AxisRuntimeException("axis.invalid_request", request.intent() + " requires action or prompt.");
        }
        String appId = safeAppId(args);
        openLogs.append(OpenLogEvent.create(
                "assistant.action.triggered",
                appId,
                "",
                request.tps(),
                request.actor(),
                "queued",
                OpenLogEvent.jsonDetails("requestId", request.id(), "action", action)
        ));
        return AxisResponse.ok(request.id(), request.intent(),
                "{\"action\":\"" + AxisJson.escape(action) + "\",\"status\":\"queued\"}");
    }

    /**
     * Writes one row through the local database bridge with a "set" on storage.local, tagged with
     * the request id plus "_storage", and returns the bridge's result JSON. recordJson is inserted
     * unescaped and must be a JSON object.
     */
    private String storeRecord(AxisRequest request, String appId, String table, String id, String recordJson) {
        BridgeResponse response = new MelsarenLocalDatabaseBridge(
                MelsarenLocalDatabase.at(runtimeStore.resolve("data"), appId),
                openLogs
        ).handle(new BridgeRequest(
                request.id() + "_storage",
                appId,
                "storage.local",
                "set",
                "{\"table\":\"" + AxisJson.escape(table)
                        + "\",\"id\":\"" + AxisJson.escape(id)
                        + "\",\"record\":" + recordJson + "}",
                request.tps()
        ));
        // A bridge failure turns into an AxisRuntimeException carrying the bridge's code and
        // message, which execute then reports as the response error.
        if (!response.ok()) {
            throw new AxisRuntimeException(response.errorCode(), response.message());
        }
        return response.resultJson();
    }

    /**
     * A non-blank version loads exactly that install from the repository. A blank or null version
     * searches all installed apps with the same id and takes the highest by VERSION_ORDER,
     * throwing axis.app_not_installed when none exist.
     */
    private JvlInstalledApp loadInstalledApp(String appId, String version) {
        String normalizedAppId = requireAppIdValue(appId);
        String normalizedVersion = version == null ? "" : version.trim();
        if (!normalizedVersion.isBlank()) {
            return JvlInstalledAppRepository.load(runtimeStore, normalizedAppId, normalizedVersion);
        }
        return JvlPackageManager.at(runtimeStore).installedApps().stream()
                .filter(app -> app.appId().equals(normalizedAppId))
                .max(VERSION_ORDER)
                .orElseThrow(() -> new AxisRuntimeException("axis.app_not_installed", "App is not installed: " + normalizedAppId));
    }

    private String requiredAppId(String argsJson) {
        return requireAppIdValue(AxisJson.requiredString(argsJson, "appId"));
    }

    /**
     * Trims the id, then requires two or more dot-separated segments that each start with a
     * letter, followed by letters, digits, "_" or "-". For example "com.example" passes, while
     * "notes" and "1app.x" throw axis.invalid_request.
     */
    private String requireAppIdValue(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new AxisRuntimeException("axis.invalid_request", "Invalid AXIS appId: " + value);
        }
        return normalized;
    }

    private Path resolvePath(String value) {
        Path path = Path.of(value);
        // Relative paths are joined to the workspace, not the process working directory. Either
        // way the result is normalized, so "../pkg.jvl" ends up beside the workspace.
        return (path.isAbsolute() ? path : workspace.resolve(path)).toAbsolutePath().normalize();
    }

    private void logAxis(String type, AxisRequest request, String appId, String result, String extraDetails) {
        String details = mergeAxisDetails(request, extraDetails);
        openLogs.append(OpenLogEvent.create(type, appId, "", request.tps(), request.actor(), result, details));
    }

    /**
     * Puts requestId and intent at the front of the detail object. extraDetails must be a JSON
     * object, because its opening brace is dropped by substring(1). Example: {"code":"x"} for
     * request r1 and intent app.open gives {"requestId":"r1","intent":"app.open","code":"x"}.
     */
    private String mergeAxisDetails(AxisRequest request, String extraDetails) {
        String normalized = extraDetails == null || extraDetails.isBlank() ? "{}" : extraDetails.trim();
        String prefix = "\"requestId\":\"" + AxisJson.escape(request.id())
                + "\",\"intent\":\"" + AxisJson.escape(request.intent()) + "\"";
        if ("{}".equals(normalized)) {
            return "{" + prefix + "}";
        }
        return "{" + prefix + "," + normalized.substring(1);
    }

    /**
     * Returns the value under secondKey only when the value under firstKey is blank.
     */
    private static String firstString(String json, String firstKey, String secondKey) {
        String value = AxisJson.string(json, firstKey);
        return value.isBlank() ? AxisJson.string(json, secondKey) : value;
    }

    /**
     * Uses the same pattern as requireAppIdValue but neither trims nor throws; any value that
     * doesn't match becomes "", so logging and the optional-app intents still go ahead.
     */
    private static String safeAppId(String argsJson) {
        String appId = AxisJson.string(argsJson, "appId");
        return appId.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+") ? appId : "";
    }

    private static String installationJson(JvlPackageInstallation installation) {
        // The trailing newline is removed by trim. The returned fields are the installed package's
        // id and version, its install root, and the path of the OpenLogs file for the install.
        return ("{\"appId\":\"%s\",\"version\":\"%s\",\"installRoot\":\"%s\",\"openLogs\":\"%s\"}\n")
                .formatted(
                        AxisJson.escape(installation.packageInfo().appId()),
                        AxisJson.escape(installation.packageInfo().version()),
                        AxisJson.escape(installation.installRoot().toString()),
                        AxisJson.escape(installation.openLogs().toString())
                ).trim();
    }

    private static String appJson(JvlInstalledApp app, String extraFields) {
        // extraFields must already be JSON members with no braces; they are appended after
        // installRoot with a leading comma.
        String extra = extraFields == null || extraFields.isBlank() ? "" : "," + extraFields;
        return "{\"appId\":\"" + AxisJson.escape(app.appId())
                + "\",\"version\":\"" + AxisJson.escape(app.version())
                + "\",\"installRoot\":\"" + AxisJson.escape(app.installRoot().toString()) + "\"" + extra + "}";
    }

    /**
     * Compares the numeric core parts from left to right, filling a missing part with 0 and
     * reading a non-numeric part as 0. "1.10" beats "1.9" because 10 > 9, and "1.2" equals "1.2.0"
     * numerically.
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = coreVersion(left).split("\\.");
        String[] rightParts = coreVersion(right).split("\\.");
        int max = Math.max(leftParts.length, rightParts.length);
        for (int i = 0; i < max; i++) {
            int l = i < leftParts.length ? parseVersionNumber(leftParts[i]) : 0;
            int r = i < rightParts.length ? parseVersionNumber(rightParts[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        // Right and left are passed in swapped order so that a pre-release sorts lower: "1.0-rc1"
        // against "1.0" gives compare(false, true) = -1.
        int preRelease = Boolean.compare(isPreRelease(right), isPreRelease(left));
        if (preRelease != 0) {
            return preRelease;
        }
        // The final tie-break is plain string order, so "1.2" sorts below "1.2.0" and max favours
        // the longer form.
        return left.compareTo(right);
    }

    private static boolean isPreRelease(String value) {
        String normalized = value == null ? "" : value.trim();
        // True only when the character right after the core is "-". "1.0-rc1" has core "1.0" and
        // "-" at index 3, so it is true. "1.0+build-5" has "+" at index 3, so it is false.
        return normalized.startsWith("-", coreVersion(normalized).length());
    }

    /**
     * Cuts the version at the first "-" or "+", whichever comes first, so "2.1.0-beta+7" becomes
     * "2.1.0". A value with neither is returned trimmed.
     */
    private static String coreVersion(String value) {
        String normalized = value == null ? "" : value.trim();
        int dash = normalized.indexOf('-');
        int plus = normalized.indexOf('+');
        int end = normalized.length();
        if (dash >= 0) {
            end = Math.min(end, dash);
        }
        if (plus >= 0) {
            end = Math.min(end, plus);
        }
        return normalized.substring(0, end);
    }

    private static int parseVersionNumber(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
