package io.melsaren.runtime.whisper;

import java.util.Locale;

/**
 * Kinds of Whisper items. The code is written to the ledgers and OpenLogs and is what a field rule
 * type matches; the title names an unnamed Drop or Vault item in the search index.
 */
public enum WhisperItemType {
    WHISPER("whisper", "Whisper"),
    THREAD("thread", "Thread"),
    LETTER("letter", "Letter"),
    NOTICE("notice", "Notice"),
    REQUEST("request", "Request"),
    BROADCAST("broadcast", "Broadcast"),
    DROP("drop", "Drop"),
    VAULT_ITEM("vault_item", "Vault item"),
    SPACE("space", "Space");

    private final String code;
    private final String title;

    WhisperItemType(String code, String title) {
        this.code = code;
        this.title = title;
    }

    public String code() {
        return code;
    }

    public String title() {
        return title;
    }

    /**
     * Case-insensitive, with hyphens mapped to underscores, so "Vault-Item" resolves to
     * VAULT_ITEM. Null, blank and unknown values throw.
     */
    public static WhisperItemType from(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperItemType type : values()) {
            if (type.code.equals(normalized)) {
                return type;
            }
        }
        throw new WhisperException("Unknown Whisper item type: " + value);
    }
}
