/*
 * Mirrors an on-disk app store into a local database owned by the system app id, keeping rows for
 * apps, packages, permissions and open logs, keyed by app id and version. syncFromStore first
 * walks installed app directories and then replays three JSONL files, passing each line to a
 * public record method that upserts one row; these record methods can also be called directly for
 * single events. Row JSON is built by string concatenation, with string fields escaped and
 * metadata files inserted as whitespace-compacted objects. Malformed ids throw
 * MelsarenLocalDatabaseException, while lines lacking required fields are skipped.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInfo;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * System database registry for installed apps, packages, permissions and logs.
 */
public final class MelsarenSystemDatabase {

    public static final String SYSTEM_APP_ID = "io.melsaren.system";
    public static final String APPS_TABLE = "jvl_apps";
    public static final String PERMISSIONS_TABLE = "jvl_permissions";
    public static final String LOGS_TABLE = "jvl_logs";
    public static final String PACKAGES_TABLE = "jvl_packages";
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, passed as the quota of the backing local database.
     */
    public static final long DEFAULT_SYSTEM_QUOTA_BYTES = 50L * 1024L * 1024L;

    private final Path store;
    private final MelsarenLocalDatabase database;

    private MelsarenSystemDatabase(Path store) {
        // Normalizing once here makes every path resolved from the store, and every install_path
        // derived from it, absolute.
        this.store = store.toAbsolutePath().normalize();
        // The rows live in a "system-db" directory inside the store, next to the sources that
        // syncFromStore reads.
        this.database = MelsarenLocalDatabase.at(this.store.resolve("system-db"), SYSTEM_APP_ID, DEFAULT_SYSTEM_QUOTA_BYTES);
    }

    public static MelsarenSystemDatabase at(Path store) {
        return new MelsarenSystemDatabase(store);
    }

    public MelsarenLocalDatabase database() {
        return database;
    }

    /**
     * The key is appId:version, for example "io.demo.app:1.2.0"; an id or version that fails
     * validation throws instead of looking anything up.
     */
    public MelsarenLocalRecord app(String appId, String version) {
        return database.get(APPS_TABLE, appVersionId(appId, version));
    }

    public MelsarenLocalRecord packageRecord(String appId, String version) {
        return database.get(PACKAGES_TABLE, appVersionId(appId, version));
    }

    /**
     * Permission rows add the permission to the app key, for example "io.demo.app:1.2.0:net.http".
     */
    public MelsarenLocalRecord permission(String appId, String version, String permission) {
        return database.get(PERMISSIONS_TABLE, appVersionId(appId, version) + ':' + requirePermission(permission));
    }

    public List<MelsarenLocalRecord> logs() {
        return database.list(LOGS_TABLE);
    }

    public String exportJson() {
        return database.exportJson();
    }

    public void importJson(String exportJson, boolean replace) {
        database.importJson(exportJson, replace);
    }

    /**
     * Installed directories are synced before the registry, so for the same app and version the
     * upsert from a registry line comes last.
     */
    public MelsarenSystemDatabase syncFromStore() {
        syncInstalledApps();
        syncRegistry();
        syncPermissions();
        syncOpenLogs();
        return this;
    }

    /**
     * A directly recorded install has no rollback path, so that column is stored as an empty
     * string.
     */
    public void recordInstalledApp(JvlInstalledApp app, String status) {
        recordPackageInfo(app.packageInfo(), app.installRoot(), status, "");
    }

    public void recordPackageInfo(JvlPackageInfo info, Path installRoot, String status, String rollbackPath) {
        String normalizedStatus = normalizeStatus(status);
        // With no install root, all four metadata columns become {} and install_path is empty.
        Path root = installRoot == null ? null : installRoot.toAbsolutePath().normalize();
        // Each file is inserted raw after compaction; a missing file, or content not wrapped in
        // braces, becomes {}.
        String manifest = readObject(root == null ? null : root.resolve("manifest.json"));
        String law = readObject(root == null ? null : root.resolve("law.json"));
        String permissions = readObject(root == null ? null : root.resolve("permissions.json"));
        String signature = readObject(root == null ? null : root.resolve("signature.jws"));
        String id = appVersionId(info.appId(), info.version());
        // One timestamp fills created_at, updated_at and installed_at, so each call writes a fresh
        // time into all three.
        String now = now();
        database.upsert(APPS_TABLE, id, "{"
            + "\"app_id\":\"" + MelsarenStorageJson.escape(info.appId()) + "\","
            + "\"name\":\"" + MelsarenStorageJson.escape(info.name()) + "\","
            + "\"version\":\"" + MelsarenStorageJson.escape(info.version()) + "\","
            + "\"status\":\"" + MelsarenStorageJson.escape(normalizedStatus) + "\","
            + "\"install_path\":\"" + MelsarenStorageJson.escape(root == null ? "" : root.toString()) + "\","
            + "\"manifest_json\":" + manifest + ","
            + "\"law_json\":" + law + ","
            + "\"permissions_json\":" + permissions + ","
            + "\"signature\":" + signature + ","
            + "\"created_at\":\"" + MelsarenStorageJson.escape(now) + "\","
            + "\"updated_at\":\"" + MelsarenStorageJson.escape(now) + "\""
            + "}");
        // The package row shares the app row's key and signature, and takes package_hash from the
        // payload SHA-256.
        database.upsert(PACKAGES_TABLE, id, "{"
            + "\"app_id\":\"" + MelsarenStorageJson.escape(info.appId()) + "\","
            + "\"version\":\"" + MelsarenStorageJson.escape(info.version()) + "\","
            + "\"package_hash\":\"" + MelsarenStorageJson.escape(info.payloadSha256()) + "\","
            + "\"signature\":" + signature + ","
            + "\"installed_at\":\"" + MelsarenStorageJson.escape(now) + "\","
            + "\"rollback_path\":\"" + MelsarenStorageJson.escape(rollbackPath == null ? "" : rollbackPath) + "\""
            + "}");
    }

    public void recordRegistryLine(String line) {
        // A line that is not braced becomes {}, which carries no appId, so the blank check below
        // skips it.
        String json = objectOrEmpty(line);
        String appId = MelsarenStorageJson.string(json, "appId");
        String version = MelsarenStorageJson.string(json, "version");
        if (appId.isBlank() || version.isBlank()) {
            return;
        }
        String status = normalizeStatus(MelsarenStorageJson.string(json, "status"));
        String installPath = MelsarenStorageJson.string(json, "installPath");
        // A relative installPath is resolved against the process working directory, not against
        // the store.
        Path root = installPath.isBlank() ? null : Path.of(installPath).toAbsolutePath().normalize();
        // When the install directory still has a manifest, the full package is loaded so the row
        // gets real metadata and the line's status; a JvlPackageException drops to the sparse row
        // below.
        if (root != null && Files.isRegularFile(root.resolve("manifest.json"))) {
            try {
                recordInstalledApp(JvlInstalledAppRepository.load(root), status);
                return;
            } catch (JvlPackageException ignored) {
                // Fall back to the fields of the registry line itself.
            }
        }
        String id = appVersionId(appId, version);
        // The line's updatedAt is reused for both timestamps; only when it is blank is the current
        // time taken.
        String updatedAt = firstNonBlank(MelsarenStorageJson.string(json, "updatedAt"), now());
        // This fallback row keeps installPath exactly as written in the line and leaves name and
        // all metadata columns empty.
        database.upsert(APPS_TABLE, id, "{"
            + "\"app_id\":\"" + MelsarenStorageJson.escape(appId) + "\","
            + "\"name\":\"\","
            + "\"version\":\"" + MelsarenStorageJson.escape(version) + "\","
            + "\"status\":\"" + MelsarenStorageJson.escape(status) + "\","
            + "\"install_path\":\"" + MelsarenStorageJson.escape(installPath) + "\","
            + "\"manifest_json\":{},"
            + "\"law_json\":{},"
            + "\"permissions_json\":{},"
            + "\"signature\":{},"
            + "\"created_at\":\"" + MelsarenStorageJson.escape(updatedAt) + "\","
            + "\"updated_at\":\"" + MelsarenStorageJson.escape(updatedAt) + "\""
            + "}");
    }

    public void recordPermissionLine(String line) {
        String json = objectOrEmpty(line);
        String appId = MelsarenStorageJson.string(json, "appId");
        String version = MelsarenStorageJson.string(json, "version");
        String permission = MelsarenStorageJson.string(json, "permission");
        String action = MelsarenStorageJson.string(json, "action");
        if (appId.isBlank() || version.isBlank() || permission.isBlank() || action.isBlank()) {
            return;
        }
        String createdAt = firstNonBlank(MelsarenStorageJson.string(json, "createdAt"), now());
        // A missing granted field counts as not granted.
        boolean granted = MelsarenStorageJson.bool(json, "granted", false);
        // The permission name is validated only when building the key, so a malformed name throws
        // here rather than being skipped.
        String id = appVersionId(appId, version) + ':' + requirePermission(permission);
        // granted_at is filled only when granted is true, and revoked_at only when action is
        // exactly "revoked"; otherwise both are empty strings.
        database.upsert(PERMISSIONS_TABLE, id, "{"
            + "\"app_id\":\"" + MelsarenStorageJson.escape(appId) + "\","
            + "\"version\":\"" + MelsarenStorageJson.escape(version) + "\","
            + "\"permission\":\"" + MelsarenStorageJson.escape(permission) + "\","
            + "\"status\":\"" + MelsarenStorageJson.escape(action) + "\","
            + "\"reason\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "reason")) + "\","
            + "\"actor\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "actor")) + "\","
            + "\"granted\":" + granted + ","
            + "\"granted_at\":\"" + MelsarenStorageJson.escape(granted ? createdAt : "") + "\","
            + "\"revoked_at\":\"" + MelsarenStorageJson.escape("revoked".equals(action) ? createdAt : "") + "\","
            + "\"created_at\":\"" + MelsarenStorageJson.escape(createdAt) + "\","
            + "\"updated_at\":\"" + MelsarenStorageJson.escape(createdAt) + "\""
            + "}");
    }

    public void recordOpenLogLine(String line) {
        String json = objectOrEmpty(line);
        String eventType = MelsarenStorageJson.string(json, "type");
        if (eventType.isBlank()) {
            return;
        }
        String id = MelsarenStorageJson.string(json, "id");
        if (id.isBlank()) {
            // Without an id, the key comes from the line's hash in unsigned hex, so replaying the
            // same line upserts the same row instead of adding one; a hashCode of -1 gives
            // "log_ffffffff". Distinct lines with equal hashes share a row.
            id = "log_" + Integer.toUnsignedString(json.hashCode(), 16);
        }
        // An explicit id must be 1 to 128 characters of letters, digits, underscore, dot, colon or
        // hyphen; anything else throws.
        database.upsert(LOGS_TABLE, requireRecordId(id), "{"
            + "\"app_id\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "appId")) + "\","
            + "\"event_type\":\"" + MelsarenStorageJson.escape(eventType) + "\","
            + "\"event_json\":" + compactObject(json) + ","
            + "\"tps\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "tps")) + "\","
            + "\"created_at\":\"" + MelsarenStorageJson.escape(MelsarenStorageJson.string(json, "createdAt")) + "\""
            + "}");
    }

    /**
     * A failed package load here aborts the whole sync, unlike recordRegistryLine, which falls
     * back to the line's own fields.
     */
    @SneakyThrows
    private void syncInstalledApps() {
        Path apps = store.resolve("apps");
        if (!Files.isDirectory(apps)) {
            return;
        }
        // Depth 2 covers apps itself, its children and grandchildren, such as
        // apps/io.demo.app/1.0.0; any of these holding manifest.json counts as an install root.
        // Sorting by path string fixes the load order.
        try (Stream<Path> walk = Files.walk(apps, 2)) {
            List<Path> roots = walk
                .filter(path -> Files.isRegularFile(path.resolve("manifest.json")))
                .sorted(Comparator.comparing(Path::toString))
                .toList();
            for (Path root : roots) {
                recordInstalledApp(JvlInstalledAppRepository.load(root), "installed");
            }
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.system.io_failed", "Could not sync installed apps into system database.", e);
        }
    }

    private void syncRegistry() {
        for (String line : readLines(store.resolve("registry.jsonl"))) {
            recordRegistryLine(line);
        }
    }

    private void syncPermissions() {
        for (String line : readLines(store.resolve("permissions.jsonl"))) {
            recordPermissionLine(line);
        }
    }

    private void syncOpenLogs() {
        for (String line : readLines(store.resolve("openlogs.jsonl"))) {
            recordOpenLogLine(line);
        }
    }

    /**
     * An absent source file yields no lines, so syncing a store without it does nothing; blank
     * lines are passed on and rejected by the record methods.
     */
    private static List<String> readLines(Path path) {
        if (!Files.isRegularFile(path)) {
            return List.of();
        }
        try {
            return Files.readAllLines(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.system.io_failed", "Could not read system database source: " + path, e);
        }
    }

    /**
     * Metadata that is missing reads as an empty object, so the concatenated row JSON always has a
     * value in that slot.
     */
    private static String readObject(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return "{}";
        }
        try {
            return compactObject(Files.readString(path, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.system.io_failed", "Could not read package metadata for system database: " + path, e);
        }
    }

    /**
     * Only the outer braces are checked; the contents are not parsed.
     */
    private static String objectOrEmpty(String json) {
        String normalized = json == null ? "" : json.trim();
        return normalized.startsWith("{") && normalized.endsWith("}") ? normalized : "{}";
    }

    /**
     * Whitespace outside string literals is dropped and everything inside them is kept, with a
     * backslash marking the next character so an escaped quote does not end the string. For
     * example, { "a b": 1 } becomes {"a b":1}.
     */
    private static String compactObject(String json) {
        String source = objectOrEmpty(json);
        if ("{}".equals(source)) {
            return source;
        }
        StringBuilder out = new StringBuilder(source.length());
        boolean inString = false;
        boolean escaped = false;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (inString) {
                out.append(c);
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
                continue;
            }
            if (c == '"') {
                inString = true;
                out.append(c);
            } else if (!Character.isWhitespace(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String appVersionId(String appId, String version) {
        return requireAppId(appId) + ':' + requireVersion(version);
    }

    private static String requireAppId(String value) {
        String normalized = value == null ? "" : value.trim();
        // At least two dot-separated segments, each starting with a letter, are required:
        // "io.demo" passes, "demo" and "io.1x" fail.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_app", "Invalid system app id: " + value);
        }
        return normalized;
    }

    private static String requireVersion(String value) {
        String normalized = value == null ? "" : value.trim();
        // Versions take the form major.minor.patch with an optional suffix after - or +, for
        // example "1.2.3-rc.1" or "2.0.0+build_7".
        if (!normalized.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_version", "Invalid system app version: " + value);
        }
        return normalized;
    }

    private static String requirePermission(String value) {
        String normalized = value == null ? "" : value.trim();
        // Permissions are lowercase dotted words such as "net.http"; uppercase letters,
        // underscores and leading digits are rejected.
        if (!normalized.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_permission", "Invalid system permission: " + value);
        }
        return normalized;
    }

    private static String requireRecordId(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.system.invalid_record", "Invalid system record id: " + value);
        }
        return normalized;
    }

    private static String normalizeStatus(String value) {
        String normalized = value == null ? "" : value.trim();
        // A blank or null status is stored as "installed".
        return normalized.isBlank() ? "installed" : normalized;
    }

    /**
     * A null or blank value yields the fallback; otherwise the value is returned trimmed.
     */
    private static String firstNonBlank(String value, String fallback) {
        String normalized = value == null ? "" : value.trim();
        return normalized.isBlank() ? fallback : normalized;
    }

    private static String now() {
        // ISO-8601 with the offset of the system default zone, so stored times carry the host's
        // offset.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }
}
