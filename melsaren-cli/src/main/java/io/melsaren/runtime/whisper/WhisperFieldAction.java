/*
 * Actions a field rule can take on an incoming item, each parsed from a lowercase text code.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperFieldAction {
    ALLOW("allow"),
    SILENT("silent"),
    BLOCK("block"),
    REQUIRE_TICKAUTH("require_tickauth");

    private final String code;

    WhisperFieldAction(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperFieldAction from(String value) {
        // Hyphens fold to underscores, so "Require-TickAuth" resolves to REQUIRE_TICKAUTH; null or
        // unknown input throws WhisperException.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperFieldAction action : values()) {
            if (action.code.equals(normalized)) {
                return action;
            }
        }
        throw new WhisperException("Unknown Whisper field action: " + value);
    }
}
