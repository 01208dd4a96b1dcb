/*
 * Routes storage.local bridge requests to MelsarenLocalDatabase operations by action name, after
 * checking that the request's app id matches the database's. Each handler reads its arguments from
 * the request's JSON args through MelsarenStorageJson, calls the database, and returns a
 * hand-built JSON object in BridgeResponse.ok. A MelsarenLocalDatabaseException raised while
 * handling an action becomes an error response carrying its code and message. Writes, deletes,
 * clears, reset, export and import append an OpenLog event. Writes that create a row in certain
 * table names also append domain events such as message.sent or task.created.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bridge adapter for app-owned local storage.
 *
 * <p>This bridge exposes CRUD-style local record operations backed by
 * {@link MelsarenLocalDatabase}.</p>
 */
public final class MelsarenLocalDatabaseBridge implements BridgeHandler {
    private final MelsarenLocalDatabase database;
    private final OpenLogWriter openLogs;

    /**
     * Creates a local database bridge whose logs are discarded.
     *
     * @param database local database for the running app
     */
    public MelsarenLocalDatabaseBridge(MelsarenLocalDatabase database) {
        this(database, OpenLogWriter.noop());
    }

    /**
     * Creates a local database bridge that writes storage and domain logs.
     *
     * @param database local database for the running app
     * @param openLogs writer for logs derived from storage operations
     */
    public MelsarenLocalDatabaseBridge(MelsarenLocalDatabase database, OpenLogWriter openLogs) {
        this.database = database;
        // A null writer is replaced by the no-op writer, so the logging helpers never need a null
        // check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    /** {@inheritDoc} */
    @Override
    public BridgeResponse handle(BridgeRequest request) {
        // The check runs before dispatch, so a request for another app never reaches this
        // database; even an unknown action then gets app_mismatch rather than action_unknown.
        if (!database.appId().equals(request.appId())) {
            return BridgeResponse.error(request.id(), "storage.local.app_mismatch", "Storage database app id does not match bridge request.");
        }
        try {
            return switch (request.action()) {
                case "insert" -> insert(request);
                case "upsert", "set" -> upsert(request);
                case "get" -> get(request);
                case "list" -> list(request);
                case "delete" -> delete(request);
                case "clear" -> clear(request);
                case "reset" -> reset(request);
                case "export" -> export(request);
                case "import" -> importData(request);
                case "quota" -> quota(request);
                case "schema" -> schema(request);
                // Only MelsarenLocalDatabaseException is caught below; any other exception from a
                // handler propagates to the caller.
                default -> BridgeResponse.error(request.id(), "storage.local.action_unknown", "Unknown storage.local action: " + request.action());
            };
        } catch (MelsarenLocalDatabaseException error) {
            return BridgeResponse.error(request.id(), error.code(), error.getMessage());
        }
    }

    private BridgeResponse insert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.string(request.argsJson(), "id");
        // A blank id gets a generated one: "row_" followed by the 32 hex digits of a random UUID
        // with its four dashes removed.
        if (id.isBlank()) {
            id = "row_" + UUID.randomUUID().toString().replace("-", "");
        }
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        // Insert writes through upsert, so a caller-supplied id that already exists is overwritten
        // rather than rejected, and the call below still passes existed=false, so domain "created"
        // events fire anyway.
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.local.written", request, table, row.id(), "inserted");
        logCreatedObject(table, false, row, request);
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse upsert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        // Existence is read before the write so that domain "created" events fire only when this
        // call adds the row; the read and the write are two separate database calls.
        boolean existed = database.get(table, id) != null;
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.local.written", request, table, row.id(), "stored");
        logCreatedObject(table, existed, row, request);
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse get(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        MelsarenLocalRecord row = database.get(table, id);
        if (row == null) {
            return BridgeResponse.ok(request.id(), "{\"found\":false}");
        }
        // substring(1) drops rowJson's opening brace so its fields follow the flag, e.g.
        // {"found":true,"id":"a",...}.
        return BridgeResponse.ok(request.id(), "{\"found\":true," + rowJson(row).substring(1));
    }

    private BridgeResponse list(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        List<MelsarenLocalRecord> rows = database.list(table);
        // The table name is escaped because it sits inside quotes; count equals the number of
        // records appended below.
        StringBuilder out = new StringBuilder("{\"table\":\"").append(MelsarenStorageJson.escape(table)).append("\",\"count\":").append(rows.size()).append(",\"records\":[");
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(rowJson(rows.get(i)));
        }
        return BridgeResponse.ok(request.id(), out.append("]}").toString());
    }

    private BridgeResponse delete(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        // The database call's outcome is not inspected, so the reply is deleted:true and the event
        // is logged whether or not the row existed.
        database.delete(table, id);
        log("storage.local.deleted", request, table, id, "deleted");
        return BridgeResponse.ok(request.id(), "{\"deleted\":true}");
    }

    private BridgeResponse clear(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        database.clear(table);
        log("storage.local.cleared", request, table, "", "cleared");
        return BridgeResponse.ok(request.id(), "{\"cleared\":true}");
    }

    private BridgeResponse reset(BridgeRequest request) {
        database.reset();
        // Reset reuses the cleared event type with an empty table and id; only the result "reset"
        // distinguishes it from a table clear.
        log("storage.local.cleared", request, "", "", "reset");
        return BridgeResponse.ok(request.id(), "{\"reset\":true}");
    }

    private BridgeResponse export(BridgeRequest request) {
        // The event is appended before exportJson runs, so it is recorded even if the export then
        // throws.
        log("storage.local.exported", request, "", "", "exported");
        return BridgeResponse.ok(request.id(), database.exportJson());
    }

    private BridgeResponse importData(BridgeRequest request) {
        // An object in "data" is preferred; only when it is blank is the required "export" field
        // read instead.
        String data = MelsarenStorageJson.objectField(request.argsJson(), "data");
        if (data.isBlank()) {
            data = MelsarenStorageJson.requiredObject(request.argsJson(), "export");
        }
        // Import merges by default; replace must be set to true explicitly.
        boolean replace = MelsarenStorageJson.bool(request.argsJson(), "replace", false);
        database.importJson(data, replace);
        log("storage.local.imported", request, "", "", replace ? "replaced" : "imported");
        return BridgeResponse.ok(request.id(), "{\"imported\":true,\"replace\":" + replace + "}");
    }

    private BridgeResponse quota(BridgeRequest request) {
        // Both sizes are written as bare JSON numbers.
        return BridgeResponse.ok(request.id(), "{\"usageBytes\":" + database.usageBytes() + ",\"quotaBytes\":" + database.quotaBytes() + "}");
    }

    private BridgeResponse schema(BridgeRequest request) {
        return BridgeResponse.ok(request.id(), "{\"version\":" + database.schemaVersion() + "}");
    }

    /**
     * Storage events use source "storage.local" and the request's tps, with the request id, table
     * and id as details; callers pass "" for fields that do not apply.
     */
    private void log(String type, BridgeRequest request, String table, String id, String result) {
        openLogs.append(OpenLogEvent.create(type, request.appId(), "storage.local", request.tps(), "", result, OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "table", table,
                "id", id)));
    }

    private void logCreatedObject(String table, boolean existed, MelsarenLocalRecord row, BridgeRequest request) {
        if (existed) {
            return;
        }
        // The table name is trimmed and lowercased with Locale.ROOT, so " Tasks" matches "tasks";
        // null becomes "" and, like any unlisted table, logs nothing.
        switch (table == null ? "" : table.trim().toLowerCase(Locale.ROOT)) {
            case "messages", "whispers" -> logDomainCreated("message.sent", row, request, "");
            case "notes" -> logDomainCreated("note.created", row, request, "");
            case "tasks" -> {
                logDomainCreated("task.created", row, request, "");
                // dueAt takes precedence over dueDate; a second event is logged only when either
                // one is non-blank.
                String dueAt = firstString(row.recordJson(), "dueAt", "dueDate");
                if (!dueAt.isBlank()) {
                    logDomainCreated("task.due.scheduled", row, request, dueAt);
                }
            }
            // The event time comes from startAt, falling back to date, and may be blank.
            case "events", "calendar" -> logDomainCreated("calendar.event.created", row, request, firstString(row.recordJson(), "startAt", "date"));
            case "files", "attachments" -> logDomainCreated("file.created", row, request, "");
            default -> {
            }
        }
    }

    private void logDomainCreated(String type, MelsarenLocalRecord row, BridgeRequest request, String extraTime) {
        // Domain events are timed with the row's createdTps rather than the request's tps;
        // extraTime is recorded under "time".
        openLogs.append(OpenLogEvent.create(type, request.appId(), "storage.local", row.createdTps(), "", "created", OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "id", row.id(),
                "createdAt", row.createdAt(),
                "createdTps", row.createdTps(),
                "time", extraTime)));
    }

    private static String storedJson(MelsarenLocalRecord row) {
        // This uses the same splice as get: rowJson's opening brace is replaced by the stored
        // flag.
        return "{\"stored\":true," + rowJson(row).substring(1);
    }

    private static String rowJson(MelsarenLocalRecord row) {
        // String fields are escaped and quoted; recordJson is inserted unquoted because it already
        // holds a JSON object.
        return "{\"id\":\"" + MelsarenStorageJson.escape(row.id())
                + "\",\"createdAt\":\"" + MelsarenStorageJson.escape(row.createdAt())
                + "\",\"createdTps\":\"" + MelsarenStorageJson.escape(row.createdTps())
                + "\",\"updatedAt\":\"" + MelsarenStorageJson.escape(row.updatedAt())
                + "\",\"updatedTps\":\"" + MelsarenStorageJson.escape(row.updatedTps())
                + "\",\"record\":" + row.recordJson() + "}";
    }

    /**
     * The second key is read only when the first key's value is blank.
     */
    private static String firstString(String json, String firstKey, String secondKey) {
        String value = MelsarenStorageJson.string(json, firstKey);
        return value.isBlank() ? MelsarenStorageJson.string(json, secondKey) : value;
    }
}
