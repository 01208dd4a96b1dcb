/*
 * Immutable record of one assistant action request, previewed or confirmed. The compact
 * constructor normalizes and checks every field: it fills in a random id and the current time when
 * missing, checks ids against patterns, requires args and preview to be JSON objects and keeps
 * confirmation on for types that need it. withConfirmation gives a confirmed copy, and toJson
 * writes the action as one JSON object.
 */
package io.melsaren.runtime.assistant;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public record MelsarenAssistantAction(
        String id,
        String assistantName,
        MelsarenAssistantActionType type,
        String appId,
        String prompt,
        String argsJson,
        String previewJson,
        boolean confirmationRequired,
        boolean confirmed,
        MelsarenAssistantActionStatus status,
        OffsetDateTime createdAt
) {
    public MelsarenAssistantAction {
        id = normalizeId(id);
        assistantName = requireText(assistantName, "assistantName");
        type = type == null ? MelsarenAssistantActionType.HELP_BUILD_MELSAREN_APPS : type;
        appId = normalizeAppId(appId);
        prompt = normalize(prompt);
        // A null or blank value becomes "{}"; the value returned by
        // MelsarenAssistantJson.requireObject is stored, and toJson embeds it without quotes.
        argsJson = MelsarenAssistantJson.requireObject(argsJson == null || argsJson.isBlank() ? "{}" : argsJson, "assistant action args");
        previewJson = MelsarenAssistantJson.requireObject(previewJson == null || previewJson.isBlank() ? "{}" : previewJson, "assistant action preview");
        // A caller cannot turn confirmation off for a type that needs it: DELETE_DATA always ends
        // up with true here.
        confirmationRequired = confirmationRequired || type.confirmationRequired();
        // This must run after the line above, because defaultStatus reads the merged
        // confirmationRequired flag.
        status = status == null ? defaultStatus(confirmationRequired, confirmed) : status;
        // A CONFIRMED status passed in is lowered while confirmation is still owed, so no record
        // shows CONFIRMED with confirmed false.
        if (confirmationRequired && !confirmed && status == MelsarenAssistantActionStatus.CONFIRMED) {
            status = MelsarenAssistantActionStatus.CONFIRMATION_REQUIRED;
        }
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
    }

    /**
     * The prefix plus the 32 hex characters of a UUID without its hyphens, 42 characters in all,
     * which passes the pattern in normalizeId.
     */
    public static String newId() {
        return "assistant_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Keeps the id and createdAt, so the copy replaces the same stored action; with confirmed
     * true, the constructor keeps CONFIRMED.
     */
    public MelsarenAssistantAction withConfirmation() {
        return new MelsarenAssistantAction(
                id,
                assistantName,
                type,
                appId,
                prompt,
                argsJson,
                previewJson,
                confirmationRequired,
                true,
                MelsarenAssistantActionStatus.CONFIRMED,
                createdAt
        );
    }

    public String toJson() {
        return "{"
                + "\"id\":\"" + escape(id) + "\","
                + "\"assistantName\":\"" + escape(assistantName) + "\","
                + "\"type\":\"" + type.id() + "\","
                + "\"capability\":\"" + type.capability().id() + "\","
                + "\"appId\":\"" + escape(appId) + "\","
                + "\"prompt\":\"" + escape(prompt) + "\","
                + "\"args\":" + argsJson + ","
                + "\"preview\":" + previewJson + ","
                + "\"confirmationRequired\":" + confirmationRequired + ","
                + "\"confirmed\":" + confirmed + ","
                + "\"status\":\"" + status.id() + "\","
                + "\"createdAt\":\"" + escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(createdAt)) + "\""
                + "}";
    }

    /**
     * Required and unconfirmed gives CONFIRMATION_REQUIRED, unconfirmed and not required gives
     * PREVIEW, and any confirmed action gives CONFIRMED.
     */
    private static MelsarenAssistantActionStatus defaultStatus(boolean confirmationRequired, boolean confirmed) {
        if (confirmationRequired && !confirmed) {
            return MelsarenAssistantActionStatus.CONFIRMATION_REQUIRED;
        }
        return confirmed ? MelsarenAssistantActionStatus.CONFIRMED : MelsarenAssistantActionStatus.PREVIEW;
    }

    private static String normalizeId(String value) {
        String normalized = normalize(value);
        if (normalized.isBlank()) {
            return newId();
        }
        // Up to 128 letters, digits, underscores, dots, colons or hyphens; a slash or space
        // throws, so no path separator reaches the file name the manager builds from the id.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("Invalid assistant action id: " + value);
        }
        return normalized;
    }

    private static String normalizeAppId(String value) {
        String normalized = normalize(value);
        // A non-blank app id needs two or more dot-separated parts, each starting with a letter:
        // "io.notes" passes, while "notes" and "io..notes" throw.
        if (!normalized.isBlank() && !normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new IllegalArgumentException("Invalid assistant app id: " + value);
        }
        return normalized;
    }

    private static String requireText(String value, String field) {
        String normalized = normalize(value);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Missing assistant action " + field);
        }
        return normalized;
    }

    /**
     * Package-visible so the policy shares the same null-to-empty trimming.
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String escape(String value) {
        return MelsarenAssistantJson.escape(value);
    }
}
