/*
 * Lists the conflict-resolution choices stored on sync records, each with a lowercase code for
 * parsing.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperSyncConflictPolicy {
    LOCAL_WINS("local_wins"),
    REMOTE_WINS("remote_wins"),
    MANUAL("manual");

    private final String code;

    WhisperSyncConflictPolicy(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperSyncConflictPolicy from(String value) {
        // Null or blank parses as LOCAL_WINS, the same default WhisperSyncRecord applies to a null
        // policy. Hyphens become underscores, so "Remote-Wins" parses as REMOTE_WINS.
        String normalized = value == null || value.isBlank() ? "local_wins" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperSyncConflictPolicy policy : values()) {
            if (policy.code.equals(normalized)) {
                return policy;
            }
        }
        throw new WhisperException("Unknown Whisper sync conflict policy: " + value);
    }
}
