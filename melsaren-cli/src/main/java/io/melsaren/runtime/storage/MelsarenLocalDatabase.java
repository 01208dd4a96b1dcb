/*
 * Keeps per-app JSON records on disk as append-only JSON-lines table files under
 * dataRoot/appId/tables, with a byte quota counted over every file in the app directory. Writes
 * (upsert, delete, import) append one row line, and reads replay the whole file through records(),
 * where the last line for an id wins and a deleted line removes it. A schema.json file beside the
 * tables holds a version number, and migrateTo advances it one caller-supplied migration at a
 * time. exportJson and importJson carry all live records and the schema version through a single
 * JSON document. Each path is built from validated app, table and id strings and is checked to
 * stay under its root.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class MelsarenLocalDatabase {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, measured across all regular files under appRoot,
     * schema.json included.
     */
    public static final long DEFAULT_QUOTA_BYTES = 5L * 1024L * 1024L;

    private final Path dataRoot;
    private final String appId;
    private final long quotaBytes;

    private MelsarenLocalDatabase(Path dataRoot, String appId, long quotaBytes) {
        // Made absolute and normalized so the startsWith containment checks in appRoot-based
        // helpers compare paths of the same form.
        this.dataRoot = dataRoot.toAbsolutePath().normalize();
        this.appId = requireAppId(appId);
        if (quotaBytes < 1024) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_quota", "Storage quota must be at least 1024 bytes.");
        }
        this.quotaBytes = quotaBytes;
    }

    public static MelsarenLocalDatabase at(Path dataRoot, String appId) {
        return at(dataRoot, appId, DEFAULT_QUOTA_BYTES);
    }

    public static MelsarenLocalDatabase at(Path dataRoot, String appId, long quotaBytes) {
        return new MelsarenLocalDatabase(dataRoot, appId, quotaBytes);
    }

    public String appId() {
        return appId;
    }

    /**
     * appId passes requireAppId, whose segments must each start with a letter, so neither "/" nor
     * ".." can appear and this always names one child of dataRoot.
     */
    public Path appRoot() {
        return dataRoot.resolve(appId).normalize();
    }

    public long quotaBytes() {
        return quotaBytes;
    }

    /**
     * A blank updatedAt becomes the current time, and blank creation fields are taken from the
     * existing row, or from the update values when the row is new.
     */
    public MelsarenLocalRecord upsert(String table, String id, String recordJson) {
        return upsert(table, id, recordJson, "", "");
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson, String updatedAt) {
        return upsert(table, id, recordJson, updatedAt, "");
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson, String updatedAt, String updatedTps) {
        return upsertWithMetadata(table, id, recordJson, "", "", updatedAt, updatedTps);
    }

    /**
     * Only importJson passes explicit creation values; the public upserts pass blanks. Example: a
     * first upsert at T1 stores created=T1, updated=T1; a second at T2 finds the existing row and
     * stores created=T1, updated=T2.
     */
    private MelsarenLocalRecord upsertWithMetadata(
            String table,
            String id,
            String recordJson,
            String createdAt,
            String createdTps,
            String updatedAt,
            String updatedTps
    ) {
        String normalizedTable = requireTable(table);
        String normalizedId = requireRecordId(id);
        String normalizedRecord = MelsarenStorageJson.requireJsonObject(recordJson, "record");
        String normalizedUpdatedAt = updatedAt == null || updatedAt.isBlank() ? now() : updatedAt.trim();
        String normalizedUpdatedTps = MelsarenTps.resolve(updatedTps, normalizedUpdatedAt);
        // Replays the whole table file just to recover the existing creation metadata, so each
        // upsert costs a full read of that table.
        MelsarenLocalRecord existing = records(normalizedTable).get(normalizedId);
        String normalizedCreatedAt = createdAt == null || createdAt.isBlank()
                ? existing == null ? normalizedUpdatedAt : existing.createdAt()
                : createdAt.trim();
        String normalizedCreatedTps = createdTps == null || createdTps.isBlank()
                ? existing == null ? normalizedUpdatedTps : existing.createdTps()
                : createdTps.trim();
        String line = rowLine(normalizedId, false, normalizedCreatedAt, normalizedCreatedTps, normalizedUpdatedAt, normalizedUpdatedTps, normalizedRecord);
        // append checks the quota before writing; if it throws, nothing is written and no record
        // is returned.
        append(normalizedTable, line);
        return new MelsarenLocalRecord(normalizedId, normalizedRecord, normalizedCreatedAt, normalizedCreatedTps, normalizedUpdatedAt, normalizedUpdatedTps);
    }

    public MelsarenLocalRecord get(String table, String id) {
        // Returns null when the id was never written or its last line is a tombstone.
        return records(table).get(requireRecordId(id));
    }

    public List<MelsarenLocalRecord> list(String table) {
        // Order follows the LinkedHashMap: rewriting an id keeps its first position, while a
        // delete followed by a re-insert moves it to the end.
        return List.copyOf(records(table).values());
    }

    /**
     * Appends a tombstone line with an empty record instead of removing data, so the file grows
     * and a delete can fail with quota_exceeded. Deleting an unknown id still appends a line.
     */
    public void delete(String table, String id) {
        String normalizedId = requireRecordId(id);
        String updatedAt = now();
        append(requireTable(table), rowLine(normalizedId, true, updatedAt, MelsarenTps.resolve("", updatedAt), updatedAt, MelsarenTps.resolve("", updatedAt), "{}"));
    }

    public void clear(String table) {
        // Removes the table file outright rather than appending tombstones, so the table also
        // disappears from tables().
        Path file = tableFile(requireTable(table));
        try {
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not clear table: " + table, exception);
        }
    }

    public void reset() {
        // Removes the whole app directory, schema.json included, so schemaVersion() reads 0
        // afterwards.
        deleteAppData(dataRoot, appId);
    }

    public Path schemaFile() {
        Path file = appRoot().resolve("schema.json").normalize();
        if (!file.startsWith(appRoot())) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_path", "Invalid schema path.");
        }
        return file;
    }

    public int schemaVersion() {
        Path file = schemaFile();
        // A missing schema file, like a missing "version" key, counts as version 0.
        if (!Files.isRegularFile(file)) {
            return 0;
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            int version = MelsarenStorageJson.integer(json, "version", 0);
            if (version < 0) {
                throw new MelsarenLocalDatabaseException("storage.local.invalid_schema", "Local database schema version cannot be negative.");
            }
            return version;
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not read local database schema metadata.", exception);
        }
    }

    /**
     * Walks from the stored version toward the target. Example: stored 0, target 3, migrations
     * 0->1, 0->2, 1->3: migrationFrom picks 0->1 (smallest step), then 1->3, and 3 is returned.
     * With target equal to the stored version the loop does not run.
     */
    public int migrateTo(int targetVersion, List<MelsarenLocalDatabaseMigration> migrations) {
        if (targetVersion < 0) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_migration", "Target schema version must be zero or greater.");
        }
        int currentVersion = schemaVersion();
        if (targetVersion < currentVersion) {
            throw new MelsarenLocalDatabaseException("storage.local.migration_downgrade", "Local database schema downgrade is not supported.");
        }
        List<MelsarenLocalDatabaseMigration> safeMigrations = migrations == null ? List.of() : migrations;
        while (currentVersion < targetVersion) {
            MelsarenLocalDatabaseMigration migration = migrationFrom(currentVersion, targetVersion, safeMigrations);
            // The version is written only after apply returns, so if a migration throws,
            // schema.json keeps the last completed step and a rerun retries this one.
            migration.apply(this);
            currentVersion = migration.toVersion();
            writeSchemaVersion(currentVersion, migration.id());
        }
        return currentVersion;
    }

    public List<String> tables() {
        Path root = tablesRoot();
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(root)) {
            // Only regular files ending in ".jsonl" count; the suffix is stripped and names come
            // back sorted.
            return files
                    .filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.endsWith(".jsonl"))
                    .map(name -> name.substring(0, name.length() - ".jsonl".length()))
                    .sorted()
                    .toList();
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not list local tables.", exception);
        }
    }

    /**
     * Among migrations starting at currentVersion and not passing targetVersion, picks the one
     * with the smallest toVersion, so the path advances in the shortest available steps.
     */
    private MelsarenLocalDatabaseMigration migrationFrom(int currentVersion, int targetVersion, List<MelsarenLocalDatabaseMigration> migrations) {
        MelsarenLocalDatabaseMigration selected = null;
        for (MelsarenLocalDatabaseMigration migration : migrations) {
            if (migration.fromVersion() != currentVersion || migration.toVersion() > targetVersion) {
                continue;
            }
            if (selected == null || migration.toVersion() < selected.toVersion()) {
                selected = migration;
            }
        }
        if (selected == null) {
            throw new MelsarenLocalDatabaseException("storage.local.migration_missing", "No local database migration found from schema version " + currentVersion + " to " + targetVersion + ".");
        }
        return selected;
    }

    private void writeSchemaVersion(int version, String migrationId) {
        String updatedAt = now();
        String updatedTps = MelsarenTps.resolve("", updatedAt);
        String json = "{\"version\":" + version + ",\"updatedAt\":\"" + MelsarenStorageJson.escape(updatedAt)
                + "\",\"updatedTps\":\"" + MelsarenStorageJson.escape(updatedTps)
                + "\",\"lastMigration\":\"" + MelsarenStorageJson.escape(migrationId) + "\"}";
        Path file = schemaFile();
        try {
            Files.createDirectories(file.getParent());
            // Rewrites the whole file (TRUNCATE_EXISTING) and goes around append, so schema writes
            // are not checked against the quota.
            Files.writeString(file, json + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not write local database schema metadata.", exception);
        }
    }

    /**
     * Walks every regular file under appRoot and sums their sizes; append calls this on every
     * write, so write cost grows with the number of files.
     */
    public long usageBytes() {
        Path root = appRoot();
        if (!Files.exists(root)) {
            return 0;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // fileSize turns IOException into the unchecked storage exception, since a method
            // reference in a stream cannot throw checked exceptions.
            return walk.filter(Files::isRegularFile).mapToLong(this::fileSize).sum();
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not measure local storage.", exception);
        }
    }

    /**
     * Emits appId, quota, current usage, schema version and every table with its live records.
     * Tombstones and superseded lines are left out, so the output is a compacted view of the logs.
     */
    public String exportJson() {
        StringBuilder out = new StringBuilder();
        out.append("{\"appId\":\"").append(MelsarenStorageJson.escape(appId)).append("\",");
        out.append("\"quotaBytes\":").append(quotaBytes).append(',');
        out.append("\"usageBytes\":").append(usageBytes()).append(',');
        out.append("\"schemaVersion\":").append(schemaVersion()).append(',');
        out.append("\"tables\":[");
        List<String> tableNames = tables();
        for (int i = 0; i < tableNames.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            String table = tableNames.get(i);
            out.append("{\"name\":\"").append(MelsarenStorageJson.escape(table)).append("\",\"records\":[");
            List<MelsarenLocalRecord> rows = list(table);
            for (int j = 0; j < rows.size(); j++) {
                if (j > 0) {
                    out.append(',');
                }
                out.append(recordJson(rows.get(j)));
            }
            out.append("]}");
        }
        return out.append("]}").toString();
    }

    public void importJson(String exportJson, boolean replace) {
        String normalized = MelsarenStorageJson.requireJsonObject(exportJson, "import data");
        String tablesJson = MelsarenStorageJson.arrayField(normalized, "tables");
        // This check runs before reset(), so data missing a tables array is rejected without
        // wiping existing data.
        if (tablesJson.isBlank()) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_json", "Import data is missing tables array.");
        }
        if (replace) {
            // With replace the app directory is cleared first; without it imported rows are
            // appended on top and win over existing rows with the same id.
            reset();
        }
        for (String tableObject : MelsarenStorageJson.objectArray(tablesJson)) {
            String table = MelsarenStorageJson.requiredString(tableObject, "name");
            String rowsJson = MelsarenStorageJson.arrayField(tableObject, "records");
            // A table entry without a records array is skipped and no file is created for it.
            if (rowsJson.isBlank()) {
                continue;
            }
            for (String rowObject : MelsarenStorageJson.objectArray(rowsJson)) {
                String id = MelsarenStorageJson.requiredString(rowObject, "id");
                String updatedAt = MelsarenStorageJson.string(rowObject, "updatedAt");
                String updatedTps = MelsarenStorageJson.string(rowObject, "updatedTps");
                String createdAt = MelsarenStorageJson.string(rowObject, "createdAt");
                String createdTps = MelsarenStorageJson.string(rowObject, "createdTps");
                String record = MelsarenStorageJson.requiredObject(rowObject, "record");
                // Rows are appended one at a time through the quota check, so a failing row leaves
                // the earlier rows already written.
                upsertWithMetadata(table, id, record, createdAt, createdTps, updatedAt, updatedTps);
            }
        }
        int schemaVersion = MelsarenStorageJson.integer(normalized, "schemaVersion", 0);
        // Written only when positive; after a replace with no schemaVersion the schema file stays
        // absent and reads as 0.
        if (schemaVersion > 0) {
            writeSchemaVersion(schemaVersion, "import");
        }
    }

    /**
     * Static so app data can be wiped without building an instance; containment is checked against
     * the normalized dataRoot before anything is removed.
     */
    public static void deleteAppData(Path dataRoot, String appId) {
        Path root = dataRoot.toAbsolutePath().normalize().resolve(requireAppId(appId)).normalize();
        if (!root.startsWith(dataRoot.toAbsolutePath().normalize())) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_app", "Invalid app data root.");
        }
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order deletes children before their parent directories.
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not delete app data: " + appId, exception);
        }
    }

    // Replays the append-only table log; later lines win and deleted rows remove the id.
    private Map<String, MelsarenLocalRecord> records(String table) {
        Path file = tableFile(requireTable(table));
        // A table that was never written, or was cleared, reads as empty.
        if (!Files.isRegularFile(file)) {
            return Map.of();
        }
        Map<String, MelsarenLocalRecord> rows = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String normalized = line.trim();
                if (normalized.isBlank()) {
                    continue;
                }
                // Every line needs an id; a tombstone line needs nothing else.
                String id = MelsarenStorageJson.requiredString(normalized, "id");
                if (MelsarenStorageJson.bool(normalized, "deleted", false)) {
                    rows.remove(id);
                    continue;
                }
                // A blank createdAt falls back to updatedAt, so a line without creation fields
                // reads with created equal to updated.
                String updatedAt = MelsarenStorageJson.requiredString(normalized, "updatedAt");
                String updatedTps = MelsarenStorageJson.string(normalized, "updatedTps");
                String createdAt = MelsarenStorageJson.string(normalized, "createdAt");
                String createdTps = MelsarenStorageJson.string(normalized, "createdTps");
                String record = MelsarenStorageJson.requiredObject(normalized, "record");
                rows.put(id, new MelsarenLocalRecord(
                        id,
                        record,
                        createdAt.isBlank() ? updatedAt : createdAt,
                        createdTps.isBlank() ? MelsarenTps.resolve("", createdAt.isBlank() ? updatedAt : createdAt) : createdTps,
                        updatedAt,
                        updatedTps.isBlank() ? MelsarenTps.resolve("", updatedAt) : updatedTps
                ));
            }
            return rows;
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not read table: " + table, exception);
        }
    }

    private void append(String table, String line) {
        // The size is taken from the UTF-8 bytes so the quota check matches what writeString
        // appends.
        byte[] bytes = (line + '\n').getBytes(StandardCharsets.UTF_8);
        long usage = usageBytes();
        // Example: quota 1024, usage 1000, a 30-byte line gives 1030 > 1024 and is rejected; a
        // total of exactly 1024 is allowed.
        if (usage + bytes.length > quotaBytes) {
            throw new MelsarenLocalDatabaseException("storage.local.quota_exceeded", "Local storage quota exceeded for " + appId + ".");
        }
        Path file = tableFile(table);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, line + '\n', StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not write table: " + table, exception);
        }
    }

    private Path tablesRoot() {
        Path root = appRoot().resolve("tables").normalize();
        if (!root.startsWith(appRoot())) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_path", "Invalid tables root.");
        }
        return root;
    }

    private Path tableFile(String table) {
        Path root = tablesRoot();
        // requireTable already excludes separators and dots; normalizing and then checking
        // startsWith guards the resolved path as well.
        Path file = root.resolve(table + ".jsonl").normalize();
        if (!file.startsWith(root)) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_table", "Invalid table path: " + table);
        }
        return file;
    }

    private long fileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException exception) {
            throw new MelsarenLocalDatabaseException("storage.local.io_failed", "Could not read file size: " + path, exception);
        }
    }

    /**
     * recordJson is inserted raw because callers pass a record already validated as a JSON object;
     * only the string fields are escaped.
     */
    private static String rowLine(String id, boolean deleted, String createdAt, String createdTps, String updatedAt, String updatedTps, String recordJson) {
        return "{\"id\":\"" + MelsarenStorageJson.escape(id) + "\",\"deleted\":" + deleted
                + ",\"createdAt\":\"" + MelsarenStorageJson.escape(createdAt) + "\""
                + ",\"createdTps\":\"" + MelsarenStorageJson.escape(createdTps) + "\""
                + ",\"updatedAt\":\"" + MelsarenStorageJson.escape(updatedAt) + "\""
                + ",\"updatedTps\":\"" + MelsarenStorageJson.escape(updatedTps) + "\""
                + ",\"record\":" + recordJson + '}';
    }

    /**
     * Same shape as a table line minus the deleted flag; importJson reads these fields back with
     * the same names.
     */
    private static String recordJson(MelsarenLocalRecord row) {
        return "{\"id\":\"" + MelsarenStorageJson.escape(row.id()) + "\""
                + ",\"createdAt\":\"" + MelsarenStorageJson.escape(row.createdAt()) + "\""
                + ",\"createdTps\":\"" + MelsarenStorageJson.escape(row.createdTps()) + "\""
                + ",\"updatedAt\":\"" + MelsarenStorageJson.escape(row.updatedAt()) + "\""
                + ",\"updatedTps\":\"" + MelsarenStorageJson.escape(row.updatedTps()) + "\""
                + ",\"record\":" + row.recordJson() + "}";
    }

    private static String requireAppId(String value) {
        String normalized = value == null ? "" : value.trim();
        // Needs at least two dot-separated segments, each starting with a letter:
        // "io.melsaren.demo" passes, "demo" and "io..demo" fail.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_app", "Invalid Melsaren app id: " + value);
        }
        return normalized;
    }

    private static String requireTable(String value) {
        String normalized = value == null ? "" : value.trim();
        // One letter followed by up to 63 letters, digits, underscores or hyphens, so names are 1
        // to 64 characters.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_table", "Invalid local table name: " + value);
        }
        return normalized;
    }

    private static String requireRecordId(String value) {
        String normalized = value == null ? "" : value.trim();
        // 1 to 128 characters from letters, digits, "_", ".", ":" and "-", checked after trimming;
        // "user:42" passes, "a b" fails.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_record", "Invalid local record id: " + value);
        }
        return normalized;
    }

    private static String now() {
        // Uses the system clock and the local offset, in ISO offset form.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }
}
