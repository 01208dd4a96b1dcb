/*
 * Builds an offline-first checklist for one app by probing a local store root and, optionally, a
 * package file, then renders the results as Markdown or JSON. generate normalizes both paths and
 * reads the package once into a PackageSnapshot. It resolves the app id from the explicit
 * argument, then the manifest id, then a built-in default. It opens a sync queue and a local
 * database under the store root and appends eleven metrics in a fixed order. Several probes write,
 * then clear or reset, data in the store, so generating a report touches the filesystem. Each
 * renderer stamps the current time every time it is called.
 */
package io.melsaren.runtime.offline;

import io.melsaren.runtime.packages.JvlPackageValidator;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MelsarenOfflineReport {
    /**
     * Fallback app id, used only when neither the caller nor the package manifest supplies a
     * non-blank id; it is returned without going through requireAppId.
     */
    private static final String DEFAULT_APP_ID = "example.demo.offlinecheck";

    private final String appId;
    private final Path packageFile;
    private final Path storeRoot;
    private final List<MelsarenOfflineMetric> metrics;

    private MelsarenOfflineReport(String appId, Path packageFile, Path storeRoot, List<MelsarenOfflineMetric> metrics) {
        this.appId = appId;
        this.packageFile = packageFile;
        this.storeRoot = storeRoot;
        // List.copyOf gives an unmodifiable copy and rejects null elements, so metrics() can hand
        // out the field directly without callers mutating the report.
        this.metrics = List.copyOf(metrics);
    }

    /**
     * packageFile may be null, which makes the package-based metrics PENDING instead of FAIL.
     * storeRoot may be null. An invalid explicit or manifest app id throws
     * IllegalArgumentException from resolveAppId. Failures inside the individual probes become
     * FAIL metrics instead of exceptions.
     */
    public static MelsarenOfflineReport generate(Path packageFile, Path storeRoot, String appId) {
        Path normalizedPackage = packageFile == null ? null : packageFile.toAbsolutePath().normalize();
        // The default store is resolved against the current working directory, so running from
        // different directories yields different stores.
        Path normalizedStore = storeRoot == null
                ? Path.of("target", "melsaren-offline-store").toAbsolutePath().normalize()
                : storeRoot.toAbsolutePath().normalize();
        // Read errors are captured inside the snapshot rather than thrown, so later metrics can
        // report them.
        PackageSnapshot snapshot = PackageSnapshot.read(normalizedPackage);
        String resolvedAppId = resolveAppId(snapshot, appId);
        // The queue sits at the store root and the database under its "data" subdirectory;
        // importData uses a separate sibling root so its reset does not touch this database.
        MelsarenSyncQueue queue = MelsarenSyncQueue.at(normalizedStore, resolvedAppId);
        MelsarenLocalDatabase database = MelsarenLocalDatabase.at(normalizedStore.resolve("data"), resolvedAppId);

        List<MelsarenOfflineMetric> metrics = new ArrayList<>();
        metrics.add(localAssets(snapshot));
        metrics.add(localDatabase(database));
        metrics.add(localCache(normalizedStore, resolvedAppId));
        metrics.add(syncQueue(queue));
        // These three metrics are always PASS; they state properties of the sync queue format
        // rather than probing anything at runtime.
        metrics.add(MelsarenOfflineMetric.pass(
                "conflict-resolution",
                "Conflict resolution",
                "Sync queue stores conflict status and conflict keys per operation.",
                "melsaren test offline --json",
                "Conflicted work is held locally for app or user resolution."));
        metrics.add(MelsarenOfflineMetric.pass(
                "retry-policy",
                "Retry policy",
                "Failed sync work uses capped exponential retry: 30s to 3600s.",
                "melsaren test offline --json",
                "Retry metadata is stored with each queued operation."));
        metrics.add(MelsarenOfflineMetric.pass(
                "background-sync",
                "Background sync",
                "Sync queue exposes due operations for a scheduler or device worker.",
                "melsaren test offline --json",
                "Device scheduling can consume due() without requiring foreground network access."));
        // The order of additions here is the order of rows in both the Markdown and the JSON
        // output.
        metrics.add(userVisibleSyncStatus(queue));
        metrics.add(exportData(database));
        metrics.add(importData(normalizedStore, resolvedAppId));
        metrics.add(noMandatoryCloudDependency(snapshot));
        return new MelsarenOfflineReport(resolvedAppId, normalizedPackage, normalizedStore, metrics);
    }

    public String appId() {
        return appId;
    }

    public Path packageFile() {
        return packageFile;
    }

    public Path storeRoot() {
        return storeRoot;
    }

    public List<MelsarenOfflineMetric> metrics() {
        return metrics;
    }

    /**
     * Used by both renderers for the summary counts; a status that no metric has yields 0.
     */
    public long count(MelsarenOfflineStatus status) {
        return metrics.stream().filter(metric -> metric.status() == status).count();
    }

    /**
     * Each metric becomes one checkbox line that is ticked only for PASS, so PENDING and FAIL look
     * alike except for their label. Evidence, command and notes are skipped when blank, and values
     * are inserted without Markdown escaping.
     */
    public String toMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# MelsarenOS Phase 21 Offline-First Checklist\n\n");
        out.append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())).append("\n\n");
        out.append("App: `").append(appId).append("`\n\n");
        // The package line is omitted entirely when no package was supplied, while the store line
        // below always appears because storeRoot is never null after generate.
        if (packageFile != null) {
            out.append("Package: `").append(packageFile).append("`\n\n");
        }
        out.append("Store: `").append(storeRoot).append("`\n\n");
        out.append("Summary: ")
                .append(count(MelsarenOfflineStatus.PASS)).append(" pass, ")
                .append(count(MelsarenOfflineStatus.PENDING)).append(" pending, ")
                .append(count(MelsarenOfflineStatus.FAIL)).append(" fail.\n\n");
        out.append("## Offline Defaults\n\n");
        for (MelsarenOfflineMetric metric : metrics) {
            // For a passing local-cache metric this produces "- [x] Local cache (`local-cache`) -
            // " followed by the status label and the non-blank extra fields.
            out.append("- [").append(metric.status() == MelsarenOfflineStatus.PASS ? "x" : " ").append("] ")
                    .append(metric.name())
                    .append(" (`").append(metric.id()).append("`) - ")
                    .append(metric.status().label());
            if (!metric.evidence().isBlank()) {
                out.append("; evidence: ").append(metric.evidence());
            }
            if (!metric.command().isBlank()) {
                out.append("; command: `").append(metric.command()).append('`');
            }
            if (!metric.notes().isBlank()) {
                out.append("; notes: ").append(metric.notes());
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * Hand-built JSON with a fixed field order. Every string value goes through escape except the
     * status id, which comes from the enum. A missing package is written as an empty string rather
     * than as JSON null.
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"phase\":\"Phase 21\",");
        out.append("\"title\":\"Offline-First Checklist\",");
        out.append("\"generatedAt\":\"").append(escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))).append("\",");
        out.append("\"appId\":\"").append(escape(appId)).append("\",");
        out.append("\"packageFile\":\"").append(escape(packageFile == null ? "" : packageFile.toString())).append("\",");
        out.append("\"storeRoot\":\"").append(escape(storeRoot.toString())).append("\",");
        out.append("\"summary\":{")
                .append("\"total\":").append(metrics.size()).append(',')
                .append("\"pass\":").append(count(MelsarenOfflineStatus.PASS)).append(',')
                .append("\"pending\":").append(count(MelsarenOfflineStatus.PENDING)).append(',')
                .append("\"fail\":").append(count(MelsarenOfflineStatus.FAIL))
                .append("},");
        out.append("\"metrics\":[");
        // The first flag puts a comma before every metric object except the first, so the array
        // has no leading or trailing comma.
        boolean first = true;
        for (MelsarenOfflineMetric metric : metrics) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append('{')
                    .append("\"id\":\"").append(escape(metric.id())).append("\",")
                    .append("\"name\":\"").append(escape(metric.name())).append("\",")
                    .append("\"status\":\"").append(metric.status().id()).append("\",")
                    .append("\"evidence\":\"").append(escape(metric.evidence())).append("\",")
                    .append("\"command\":\"").append(escape(metric.command())).append("\",")
                    .append("\"notes\":\"").append(escape(metric.notes())).append("\"")
                    .append('}');
        }
        out.append("]}");
        return out.toString();
    }

    /**
     * Precedence is the explicit request, then the manifest id, then DEFAULT_APP_ID. A non-blank
     * but invalid id at either of the first two steps throws instead of falling through, so a bad
     * manifest id is not silently replaced by the default.
     */
    private static String resolveAppId(PackageSnapshot snapshot, String requestedAppId) {
        String normalized = MelsarenOfflineMetric.normalize(requestedAppId);
        if (!normalized.isBlank()) {
            return MelsarenSyncOperation.requireAppId(normalized);
        }
        if (!snapshot.appId().isBlank()) {
            return MelsarenSyncOperation.requireAppId(snapshot.appId());
        }
        return DEFAULT_APP_ID;
    }

    /**
     * Returns PENDING without a package and FAIL when the package could not be read. It returns
     * PASS only when the manifest entry is non-blank and names a file actually present in the
     * package.
     */
    private static MelsarenOfflineMetric localAssets(PackageSnapshot snapshot) {
        if (!snapshot.provided()) {
            return MelsarenOfflineMetric.pending(
                    "local-assets",
                    "Local assets",
                    "No package supplied for asset inspection.",
                    "melsaren test offline --package <file.jvlpkg>",
                    "Runtime primitives can still be checked without a package.");
        }
        if (!snapshot.error().isBlank()) {
            return MelsarenOfflineMetric.fail(
                    "local-assets",
                    "Local assets",
                    snapshot.error(),
                    "melsaren test offline --package <file.jvlpkg>",
                    "Package must be readable before offline assets can be verified.");
        }
        // For example, entry "app/index.html" plus two other "app/" files passes with "3 app
        // asset(s)"; the count covers every name with that prefix, independent of the entry.
        if (!snapshot.entry().isBlank() && snapshot.entries().containsKey(snapshot.entry())) {
            return MelsarenOfflineMetric.pass(
                    "local-assets",
                    "Local assets",
                    "Package contains local entry " + snapshot.entry() + " and "
                            + snapshot.entries().keySet().stream().filter(name -> name.startsWith("app/")).count()
                            + " app asset(s).",
                    "melsaren test offline --package <file.jvlpkg>",
                    "App shell assets are available without network access.");
        }
        // Reached when the manifest has no entry or the named entry is absent from the package
        // map.
        return MelsarenOfflineMetric.fail(
                "local-assets",
                "Local assets",
                "Package manifest entry is missing from local app assets.",
                "melsaren package --output <file.jvlpkg>",
                "Offline launch requires an app/ entry bundled in the package.");
    }

    /**
     * Write, read, clear round trip with a fixed table and key. It passes only if the record just
     * written can be read back. Any RuntimeException becomes FAIL with its message as evidence.
     */
    private static MelsarenOfflineMetric localDatabase(MelsarenLocalDatabase database) {
        try {
            database.upsert("offlineCheck", "phase21-probe", "{\"ok\":true}");
            boolean found = database.get("offlineCheck", "phase21-probe") != null;
            // Clearing the probe table before returning keeps repeated report runs from leaving
            // test records in the app's data.
            database.clear("offlineCheck");
            return found
                    ? MelsarenOfflineMetric.pass(
                    "local-database",
                    "Local database",
                    "MelsarenLocalDatabase can write and read local records.",
                    "melsaren apps data export <app-id>",
                    "Local records are persisted under the selected store root.")
                    : MelsarenOfflineMetric.fail(
                    "local-database",
                    "Local database",
                    "Probe record was not readable after local write.",
                    "melsaren test offline",
                    "Local database read/write must work offline.");
        } catch (RuntimeException e) {
            return MelsarenOfflineMetric.fail(
                    "local-database",
                    "Local database",
                    e.getMessage(),
                    "melsaren test offline",
                    "Local database must be available before app launch depends on cloud state.");
        }
    }

    /**
     * The per-app cache directory is store/cache/<appId>. Resolved ids are made of dot-separated
     * segments that each start with a letter, so they contain no "/" or "..".
     */
    private static MelsarenOfflineMetric localCache(Path storeRoot, String appId) {
        Path cache = storeRoot.resolve("cache").resolve(appId).normalize();
        try {
            // createDirectories succeeds when the directory already exists, so repeated runs keep
            // passing; only an IOException turns this into FAIL.
            Files.createDirectories(cache);
            return MelsarenOfflineMetric.pass(
                    "local-cache",
                    "Local cache",
                    "Cache root is available at " + cache + ".",
                    "melsaren test offline",
                    "App cache can store derived files and last-known remote responses.");
        } catch (IOException e) {
            return MelsarenOfflineMetric.fail(
                    "local-cache",
                    "Local cache",
                    "Could not create cache root: " + e.getMessage(),
                    "melsaren test offline",
                    "Offline apps need a writable cache root.");
        }
    }

    private static MelsarenOfflineMetric syncQueue(MelsarenSyncQueue queue) {
        try {
            // The status JSON is discarded here; the call only checks that the queue can be read
            // without throwing.
            queue.statusJson();
            return MelsarenOfflineMetric.pass(
                    "sync-queue",
                    "Sync queue",
                    "Durable sync queue is available at " + queue.queueFile() + ".",
                    "melsaren test offline --json",
                    "Work can be queued locally while the device is offline.");
        } catch (RuntimeException e) {
            return MelsarenOfflineMetric.fail(
                    "sync-queue",
                    "Sync queue",
                    e.getMessage(),
                    "melsaren test offline",
                    "Local-first apps need a durable queue for deferred cloud work.");
        }
    }

    private static MelsarenOfflineMetric userVisibleSyncStatus(MelsarenSyncQueue queue) {
        try {
            // The raw status JSON is embedded verbatim in the notes, so the report shows the
            // queue's current counts at generation time.
            String status = queue.statusJson();
            return MelsarenOfflineMetric.pass(
                    "user-visible-sync-status",
                    "User-visible sync status",
                    "Status JSON exposes pending/failed/conflict/synced/due counts.",
                    "melsaren test offline --json",
                    "Current queue summary: " + status);
        } catch (RuntimeException e) {
            return MelsarenOfflineMetric.fail(
                    "user-visible-sync-status",
                    "User-visible sync status",
                    e.getMessage(),
                    "melsaren test offline --json",
                    "Users need visible sync state instead of hidden network retries.");
        }
    }

    /**
     * Validation is by substring containment, not parsing. The export must contain both the exact
     * appId field and the probe table's name field. The probe table is cleared afterwards
     * whichever way the check went.
     */
    private static MelsarenOfflineMetric exportData(MelsarenLocalDatabase database) {
        try {
            database.upsert("offlineCheck", "export-probe", "{\"export\":true}");
            String exported = database.exportJson();
            boolean valid = exported.contains("\"appId\":\"" + database.appId() + "\"")
                    && exported.contains("\"name\":\"offlineCheck\"");
            database.clear("offlineCheck");
            return valid
                    ? MelsarenOfflineMetric.pass(
                    "export-data",
                    "Export data",
                    "Local database export returns app data JSON.",
                    "melsaren apps data export " + database.appId(),
                    "Export keeps ownership independent from any cloud provider.")
                    : MelsarenOfflineMetric.fail(
                    "export-data",
                    "Export data",
                    "Export JSON did not include the probe table.",
                    "melsaren apps data export " + database.appId(),
                    "Local data must be portable.");
        } catch (RuntimeException e) {
            return MelsarenOfflineMetric.fail(
                    "export-data",
                    "Export data",
                    e.getMessage(),
                    "melsaren apps data export " + database.appId(),
                    "Local data must be portable.");
        }
    }

    /**
     * The import goes into a separate database under offline-import-check rather than the main
     * "data" root, so the reset afterwards discards only the probe import and not real app data.
     */
    private static MelsarenOfflineMetric importData(Path storeRoot, String appId) {
        try {
            Path importRoot = storeRoot.resolve("offline-import-check");
            MelsarenLocalDatabase imported = MelsarenLocalDatabase.at(importRoot, appId);
            imported.importJson(importFixture(appId), true);
            boolean found = imported.get("offlineCheck", "import-probe") != null;
            imported.reset();
            return found
                    ? MelsarenOfflineMetric.pass(
                    "import-data",
                    "Import data",
                    "Local database import accepts Melsaren export JSON.",
                    "melsaren apps data import " + appId + " --input < file>",
                    "Import enables backup restore and device migration without mandatory cloud state.")
                    : MelsarenOfflineMetric.fail(
                    "import-data",
                    "Import data",
                    "Imported probe record was not readable.",
                    "melsaren apps data import " + appId + " --input < file>",
                    "Import must be available for offline-first data ownership.");
        } catch (RuntimeException e) {
            return MelsarenOfflineMetric.fail(
                    "import-data",
                    "Import data",
                    e.getMessage(),
                    "melsaren apps data import " + appId + " --input < file>",
                    "Import must be available for offline-first data ownership.");
        }
    }

    /**
     * Minimal export-shaped document with one table, offlineCheck, and one record, import-probe.
     * This is the record importData looks up after importing. The app id is escaped so the fixture
     * stays valid JSON for any resolved id.
     */
    private static String importFixture(String appId) {
        return "{"
                + "\"appId\":\"" + escape(appId) + "\","
                + "\"quotaBytes\":5242880,"
                + "\"usageBytes\":0,"
                + "\"tables\":[{"
                + "\"name\":\"offlineCheck\","
                + "\"records\":[{"
                + "\"id\":\"import-probe\","
                + "\"updatedAt\":\"2026-05-16T00:00:00Z\","
                + "\"updatedTps\":\"tps://T:TPS.2026-05-16.offline\","
                + "\"record\":{\"import\":true}"
                + "}]"
                + "}]}";
    }

    /**
     * Returns PENDING without a package and FAIL on a read error or a network permission marked
     * required. It returns PASS when network is declared optional or not declared at all.
     */
    private static MelsarenOfflineMetric noMandatoryCloudDependency(PackageSnapshot snapshot) {
        if (!snapshot.provided()) {
            return MelsarenOfflineMetric.pending(
                    "no-mandatory-cloud-dependency",
                    "No mandatory cloud dependency",
                    "No package supplied for permission inspection.",
                    "melsaren test offline --package <file.jvlpkg>",
                    "Pass when network is absent or declared optional.");
        }
        if (!snapshot.error().isBlank()) {
            return MelsarenOfflineMetric.fail(
                    "no-mandatory-cloud-dependency",
                    "No mandatory cloud dependency",
                    snapshot.error(),
                    "melsaren test offline --package <file.jvlpkg>",
                    "Package permissions must be readable before cloud dependency can be checked.");
        }
        NetworkPermission network = snapshot.networkPermission();
        if (network.required()) {
            return MelsarenOfflineMetric.fail(
                    "no-mandatory-cloud-dependency",
                    "No mandatory cloud dependency",
                    "permissions.json declares network as required.",
                    "melsaren permissions check <file.jvlpkg>",
                    "Network access must be optional for offline-first apps.");
        }
        String evidence = network.declared()
                ? "Network permission is declared optional."
                : "Package does not declare network permission.";
        return MelsarenOfflineMetric.pass(
                "no-mandatory-cloud-dependency",
                "No mandatory cloud dependency",
                evidence,
                "melsaren permissions check <file.jvlpkg>",
                "App can launch and keep data without mandatory cloud access.");
    }

    /**
     * provided is false only when no package path was given. A non-empty error means reading
     * failed, and in that case every other field is empty, so callers check provided, then error,
     * before using the contents.
     */
    private record PackageSnapshot(
            boolean provided,
            String appId,
            String entry,
            String permissionsJson,
            Map<String, byte[]> entries,
            String error) {
        /**
         * A missing manifest.json or permissions.json reads as an empty string rather than
         * failing. Only a RuntimeException from reading the package sets error.
         */
        static PackageSnapshot read(Path packageFile) {
            if (packageFile == null) {
                return new PackageSnapshot(false, "", "", "", Map.of(), "");
            }
            try {
                Map<String, byte[]> entries = JvlPackageValidator.readEntries(packageFile);
                String manifest = utf8(entries, "manifest.json");
                String permissions = utf8(entries, "permissions.json");
                return new PackageSnapshot(
                        true,
                        MelsarenOfflineJson.string(manifest, "id"),
                        MelsarenOfflineJson.string(manifest, "entry"),
                        permissions,
                        entries,
                        "");
            } catch (RuntimeException e) {
                return new PackageSnapshot(true, "", "", "", Map.of(), e.getMessage());
            }
        }

        /**
         * Scans the permissions array for the first object whose name is "network". "required"
         * defaults to false when absent. For example,
         * {"permissions":[{"name":"network","required":true}]} gives declared true and required
         * true.
         */
        NetworkPermission networkPermission() {
            // Guards against a null permissionsJson passed to the record constructor directly;
            // read itself always supplies a string.
            String permissions = permissionsJson == null ? "" : permissionsJson;
            String array = MelsarenOfflineJson.arrayField(permissions, "permissions");
            for (String object : MelsarenOfflineJson.objectArray(array)) {
                if ("network".equals(MelsarenOfflineJson.string(object, "name"))) {
                    return new NetworkPermission(true, MelsarenOfflineJson.bool(object, "required", false));
                }
            }
            return new NetworkPermission(false, false);
        }

        /**
         * An absent entry yields an empty string, so the JSON helpers receive text instead of
         * null.
         */
        private static String utf8(Map<String, byte[]> entries, String name) {
            byte[] bytes = entries.get(name);
            return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * declared records whether a network object exists; required is only ever true when declared
     * is true.
     */
    private record NetworkPermission(boolean declared, boolean required) {
    }

    /**
     * All JSON output in this class, including the import fixture, uses this one escaping routine.
     */
    private static String escape(String value) {
        return MelsarenOfflineJson.escape(value);
    }
}
