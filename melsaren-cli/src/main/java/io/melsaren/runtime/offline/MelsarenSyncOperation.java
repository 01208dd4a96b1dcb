/*
 * Represents one queued sync operation and its single-line JSON form. The compact constructor
 * validates and normalizes every field, so instances built directly, through withStatus, or
 * through fromLine all obey the same rules. toLine and fromLine are the write and read halves of a
 * line-per-operation format. requireAppId is also used elsewhere to validate app ids.
 */
package io.melsaren.runtime.offline;

public record MelsarenSyncOperation(
        String id,
        String appId,
        String action,
        String payloadJson,
        MelsarenSyncStatus status,
        int attempts,
        int maxAttempts,
        String conflictKey,
        String retryAfter,
        String createdAt,
        String updatedAt
) {
    /**
     * A null status becomes PENDING, and attempts must be zero or more. maxAttempts must lie in 1
     * to 100. conflictKey and retryAfter are optional. createdAt and updatedAt must be non-blank
     * but are not parsed as timestamps.
     */
    public MelsarenSyncOperation {
        id = requireId(id);
        appId = requireAppId(appId);
        action = requireAction(action);
        payloadJson = MelsarenOfflineJson.requireJsonObject(payloadJson, "sync payload");
        status = status == null ? MelsarenSyncStatus.PENDING : status;
        if (attempts < 0) {
            throw new IllegalArgumentException("Sync attempts cannot be negative.");
        }
        if (maxAttempts < 1 || maxAttempts > 100) {
            throw new IllegalArgumentException("Sync max attempts must be between 1 and 100.");
        }
        conflictKey = MelsarenOfflineMetric.normalize(conflictKey);
        retryAfter = MelsarenOfflineMetric.normalize(retryAfter);
        createdAt = requireText(createdAt, "createdAt");
        updatedAt = requireText(updatedAt, "updatedAt");
    }

    /**
     * Only status, attempts, retry time, conflict key and updatedAt change; id, app, action,
     * payload, maxAttempts and createdAt carry over. Because it goes through the constructor, a
     * negative nextAttempts still throws. Note that the parameters take retryAfter before
     * conflictKey, while the record takes them in the opposite order.
     */
    MelsarenSyncOperation withStatus(
            MelsarenSyncStatus nextStatus,
            int nextAttempts,
            String nextRetryAfter,
            String nextConflictKey,
            String updatedAt
    ) {
        return new MelsarenSyncOperation(
                id,
                appId,
                action,
                payloadJson,
                nextStatus,
                nextAttempts,
                maxAttempts,
                nextConflictKey,
                nextRetryAfter,
                createdAt,
                updatedAt);
    }

    /**
     * The payload is written as an escaped string rather than a nested object, so fromLine reads
     * it back as a string and the constructor checks again that it is a JSON object. attempts and
     * maxAttempts are unquoted numbers.
     */
    String toLine() {
        return "{"
                + "\"id\":\"" + MelsarenOfflineJson.escape(id) + "\","
                + "\"appId\":\"" + MelsarenOfflineJson.escape(appId) + "\","
                + "\"action\":\"" + MelsarenOfflineJson.escape(action) + "\","
                + "\"payloadJson\":\"" + MelsarenOfflineJson.escape(payloadJson) + "\","
                + "\"status\":\"" + status.id() + "\","
                + "\"attempts\":" + attempts + ","
                + "\"maxAttempts\":" + maxAttempts + ","
                + "\"conflictKey\":\"" + MelsarenOfflineJson.escape(conflictKey) + "\","
                + "\"retryAfter\":\"" + MelsarenOfflineJson.escape(retryAfter) + "\","
                + "\"createdAt\":\"" + MelsarenOfflineJson.escape(createdAt) + "\","
                + "\"updatedAt\":\"" + MelsarenOfflineJson.escape(updatedAt) + "\""
                + "}";
    }

    /**
     * When absent from the line, attempts defaults to 0 and maxAttempts to 5. conflictKey and
     * retryAfter are read as plain strings, and the constructor then normalizes them.
     */
    static MelsarenSyncOperation fromLine(String line) {
        String normalized = MelsarenOfflineJson.requireJsonObject(line, "sync operation");
        return new MelsarenSyncOperation(
                MelsarenOfflineJson.requiredString(normalized, "id"),
                MelsarenOfflineJson.requiredString(normalized, "appId"),
                MelsarenOfflineJson.requiredString(normalized, "action"),
                MelsarenOfflineJson.requiredString(normalized, "payloadJson"),
                MelsarenSyncStatus.fromId(MelsarenOfflineJson.string(normalized, "status")),
                MelsarenOfflineJson.intValue(normalized, "attempts", 0),
                MelsarenOfflineJson.intValue(normalized, "maxAttempts", 5),
                MelsarenOfflineJson.string(normalized, "conflictKey"),
                MelsarenOfflineJson.string(normalized, "retryAfter"),
                MelsarenOfflineJson.requiredString(normalized, "createdAt"),
                MelsarenOfflineJson.requiredString(normalized, "updatedAt")
        );
    }

    /**
     * The id needs at least two dot-separated segments, each starting with a letter. For example,
     * "example.demo" passes, while "demo" (no dot) and "1app.x" (digit first) throw.
     */
    static String requireAppId(String value) {
        String normalized = requireText(value, "appId");
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new IllegalArgumentException("Invalid Melsaren app id: " + value);
        }
        return normalized;
    }

    /**
     * The id is 1 to 128 characters drawn from letters, digits, underscore, dot, colon and hyphen.
     * For example, "op:42" passes while "op 42" throws because of the space.
     */
    private static String requireId(String value) {
        String normalized = requireText(value, "id");
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("Invalid sync operation id: " + value);
        }
        return normalized;
    }

    /**
     * The action must start with a letter, then have up to 127 more allowed characters, so 128
     * characters at most.
     */
    private static String requireAction(String value) {
        String normalized = requireText(value, "action");
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_.:-]{0,127}")) {
            throw new IllegalArgumentException("Invalid sync action: " + value);
        }
        return normalized;
    }

    /**
     * Shared blank check for the other validators; the error message names the field that was
     * missing.
     */
    private static String requireText(String value, String field) {
        String normalized = MelsarenOfflineMetric.normalize(value);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Missing sync operation " + field);
        }
        return normalized;
    }
}
