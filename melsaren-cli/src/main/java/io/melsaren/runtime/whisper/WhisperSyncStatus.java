/*
 * Lists the lifecycle states of a sync record, each with a lowercase code for parsing.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperSyncStatus {
    PENDING("pending"),
    RETRY("retry"),
    DELIVERED("delivered"),
    FAILED("failed"),
    CONFLICT("conflict");

    private final String code;

    WhisperSyncStatus(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperSyncStatus from(String value) {
        // Null or blank parses as PENDING, the same default WhisperSyncRecord uses. Matching
        // ignores case and treats hyphens as underscores; unknown text throws WhisperException.
        String normalized = value == null || value.isBlank() ? "pending" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperSyncStatus status : values()) {
            if (status.code.equals(normalized)) {
                return status;
            }
        }
        throw new WhisperException("Unknown Whisper sync status: " + value);
    }
}
