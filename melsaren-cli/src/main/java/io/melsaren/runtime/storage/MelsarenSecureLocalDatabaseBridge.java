/*
 * Serves storage.secure bridge requests for a single app. handle rejects requests whose app id
 * differs from the database's, then dispatches on the action name to a private method. Each method
 * reads its arguments from the request's JSON, calls the database and builds a JSON reply. Log
 * events are appended only after the database call returns, except for export, which logs before
 * calling. MelsarenLocalDatabaseException from any step becomes an error response with its code.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.List;
import java.util.UUID;

/**
 * Maps storage.secure bridge actions onto one MelsarenSecureLocalDatabase and logs every action
 * except quota.
 */
public final class MelsarenSecureLocalDatabaseBridge implements BridgeHandler {
    private final MelsarenSecureLocalDatabase database;
    private final OpenLogWriter openLogs;

    public MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase database) {
        this(database, OpenLogWriter.noop());
    }

    public MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase database, OpenLogWriter openLogs) {
        this.database = database;
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        // Checked before dispatch, so a request from another app never reaches the database.
        if (!database.appId().equals(request.appId())) {
            return BridgeResponse.error(
                request.id(),
                "storage.secure.app_mismatch",
                "Secure storage database app id does not match bridge request."
            );
        }
        try {
            return switch (request.action()) {
                case "insert" -> insert(request);
                case "upsert" -> upsert(request);
                case "get" -> get(request);
                // "set" is another name for upsert and is logged the same way.
                case "set" -> upsert(request);
                case "list" -> list(request);
                case "delete" -> delete(request);
                case "clear" -> clear(request);
                case "quota" -> quota(request);
                case "reset" -> reset(request);
                case "export" -> export(request);
                case "import" -> importData(request);
                default -> BridgeResponse.error(
                    request.id(),
                    "storage.secure.action_unknown",
                    "Unknown storage.secure action: " + request.action()
                );
            };
        } catch (MelsarenLocalDatabaseException e) {
            // Only MelsarenLocalDatabaseException becomes an error response carrying its code; any
            // other exception leaves handle.
            return BridgeResponse.error(request.id(), e.code(), e.getMessage());
        }
    }

    /**
     * Unlike upsert, the id is optional here.
     */
    private BridgeResponse insert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.string(request.argsJson(), "id");
        if (id.isBlank()) {
            // A blank id becomes "row_" plus the 32 hex digits of a random UUID with its dashes
            // removed.
            id = "row_" + UUID.randomUUID().toString().replace("-", "");
        }
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        // The actor is passed empty; the request's tps is recorded on the row.
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.secure.written", request, table, row.id(), "inserted");
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse upsert(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        String record = MelsarenStorageJson.requiredObject(request.argsJson(), "record");
        MelsarenLocalRecord row = database.upsert(table, id, record, "", request.tps());
        log("storage.secure.written", request, table, row.id(), "stored");
        return BridgeResponse.ok(request.id(), storedJson(row));
    }

    private BridgeResponse get(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        String id = MelsarenStorageJson.requiredString(request.argsJson(), "id");
        MelsarenLocalRecord row = database.get(table, id);
        // Logs before branching, with result "missing" or "read".
        log("storage.secure.read", request, table, id, row == null ? "missing" : "read");
        if (row == null) {
            return BridgeResponse.ok(request.id(), "{\"found\":false}");
        }
        // Drops rowJson's opening brace and prepends the flag, e.g. {"id":"a",...} becomes
        // {"found":true,"id":"a",...}.
        return BridgeResponse.ok(request.id(), "{\"found\":true," + rowJson(row).substring(1));
    }

    private BridgeResponse list(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        List<MelsarenLocalRecord> rows = database.list(table);
        log("storage.secure.read", request, table, "", "listed");
        // Builds {"table":...,"count":n,"records":[...]}, where count always equals the number of
        // row objects joined into the array.
        StringBuilder out = new StringBuilder("{\"table\":\"")
            .append(MelsarenStorageJson.escape(table))
            .append("\",\"count\":")
            .append(rows.size())
            .append(",\"records\":[");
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
        database.delete(table, id);
        // The log and reply do not depend on whether a row existed before.
        log("storage.secure.deleted", request, table, id, "deleted");
        return BridgeResponse.ok(request.id(), "{\"deleted\":true}");
    }

    private BridgeResponse clear(BridgeRequest request) {
        String table = MelsarenStorageJson.requiredString(request.argsJson(), "table");
        database.clear(table);
        log("storage.secure.cleared", request, table, "", "cleared");
        return BridgeResponse.ok(request.id(), "{\"cleared\":true}");
    }

    private BridgeResponse reset(BridgeRequest request) {
        // Deletes every table and the app's key file.
        database.reset();
        log("storage.secure.cleared", request, "", "", "reset");
        return BridgeResponse.ok(request.id(), "{\"reset\":true}");
    }

    private BridgeResponse export(BridgeRequest request) {
        // Logged before the export runs, so the event is recorded even if the export then throws.
        log("storage.secure.exported", request, "", "", "exported");
        return BridgeResponse.ok(request.id(), database.exportJson());
    }

    private BridgeResponse importData(BridgeRequest request) {
        // "data" wins when present; otherwise "export" is required.
        String data = MelsarenStorageJson.objectField(request.argsJson(), "data");
        if (data.isBlank()) {
            data = MelsarenStorageJson.requiredObject(request.argsJson(), "export");
        }
        // Defaults to merging into existing rows unless "replace" is true.
        boolean replace = MelsarenStorageJson.bool(request.argsJson(), "replace", false);
        database.importJson(data, replace);
        log("storage.secure.imported", request, "", "", replace ? "replaced" : "imported");
        return BridgeResponse.ok(request.id(), "{\"imported\":true,\"replace\":" + replace + "}");
    }

    /**
     * Reports usage from the whole secure directory, key file included, next to the inner
     * database's quota.
     */
    private BridgeResponse quota(BridgeRequest request) {
        return BridgeResponse.ok(request.id(), "{\"usageBytes\":"
            + database.usageBytes()
            + ",\"quotaBytes\":"
            + database.quotaBytes()
            + "}");
    }

    /**
     * Logs with an empty actor; details carry the request id, table and id, left empty for actions
     * without them.
     */
    private void log(String type, BridgeRequest request, String table, String id, String result) {
        openLogs.append(OpenLogEvent.create(
            type,
            request.appId(),
            "storage.secure",
            request.tps(),
            "",
            result,
            OpenLogEvent.jsonDetails("requestId", request.id(), "table", table, "id", id)
        ));
    }

    /**
     * Uses the same brace splice as get, with "stored":true as the first field.
     */
    private static String storedJson(MelsarenLocalRecord row) {
        return "{\"stored\":true," + rowJson(row).substring(1);
    }

    private static String rowJson(MelsarenLocalRecord row) {
        // The record is embedded as raw JSON because the database has already checked it is a JSON
        // object; the string fields are escaped.
        return "{\"id\":\"" + MelsarenStorageJson.escape(row.id())
            + "\",\"createdAt\":\"" + MelsarenStorageJson.escape(row.createdAt())
            + "\",\"createdTps\":\"" + MelsarenStorageJson.escape(row.createdTps())
            + "\",\"updatedAt\":\"" + MelsarenStorageJson.escape(row.updatedAt())
            + "\",\"updatedTps\":\"" + MelsarenStorageJson.escape(row.updatedTps())
            + "\",\"record\":" + row.recordJson()
            + "}";
    }
}
