package io.melsaren.runtime.offline;

/**
 * One immutable row of the offline-first checklist. Metrics are only built through pass, fail and
 * pending.
 */
public record MelsarenOfflineMetric(
        String id,
        String name,
        MelsarenOfflineStatus status,
        String evidence,
        String command,
        String notes
) {
    /**
     * After trimming, id and name must be non-blank or this throws IllegalArgumentException. Other
     * null text, such as a failure's null exception message, becomes "" and a null status becomes
     * PENDING.
     */
    public MelsarenOfflineMetric {
        id = normalizeId(id);
        name = requireText(name, "name");
        status = status == null ? MelsarenOfflineStatus.PENDING : status;
        evidence = normalize(evidence);
        command = normalize(command);
        notes = normalize(notes);
    }

    public static MelsarenOfflineMetric pass(String id, String name, String evidence, String command, String notes) {
        return new MelsarenOfflineMetric(id, name, MelsarenOfflineStatus.PASS, evidence, command, notes);
    }

    public static MelsarenOfflineMetric fail(String id, String name, String evidence, String command, String notes) {
        return new MelsarenOfflineMetric(id, name, MelsarenOfflineStatus.FAIL, evidence, command, notes);
    }

    public static MelsarenOfflineMetric pending(String id, String name, String evidence, String command, String notes) {
        return new MelsarenOfflineMetric(id, name, MelsarenOfflineStatus.PENDING, evidence, command, notes);
    }

    /**
     * Null becomes "", anything else is trimmed. The sync queue and report normalize their text
     * through this as well.
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeId(String value) {
        String normalized = requireText(value, "id");
        // Lowercase alphanumeric runs joined by single '.', '_' or '-', as in "local-assets".
        if (!normalized.matches("[a-z0-9]+(?:[._-][a-z0-9]+)*")) {
            throw new IllegalArgumentException("Invalid offline metric id: " + value);
        }
        return normalized;
    }

    private static String requireText(String value, String field) {
        String normalized = normalize(value);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Missing offline metric " + field);
        }
        return normalized;
    }
}
