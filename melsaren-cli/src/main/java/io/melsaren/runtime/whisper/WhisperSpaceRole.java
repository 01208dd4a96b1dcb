/*
 * Lists the roles a space member can hold, each paired with the lowercase code that from() matches
 * against.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperSpaceRole {
    OWNER("owner"),
    ADMIN("admin"),
    MEMBER("member"),
    VIEWER("viewer");

    private final String code;

    WhisperSpaceRole(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperSpaceRole from(String value) {
        // Trims, lowercases and turns hyphens into underscores before an exact code match. Null or
        // blank gives MEMBER; unmatched text throws WhisperException.
        String normalized = value == null || value.isBlank() ? "member" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperSpaceRole role : values()) {
            if (role.code.equals(normalized)) {
                return role;
            }
        }
        throw new WhisperException("Unknown Whisper space role: " + value);
    }
}
