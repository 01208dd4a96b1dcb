/*
 * Delivery states an item can be in, each with a lowercase text code used to write the state and
 * parse it back.
 */
package io.melsaren.runtime.whisper;

import java.util.Locale;

public enum WhisperDeliveryStatus {
    QUEUED("queued"),
    DELIVERED("delivered"),
    SILENT("silent"),
    BLOCKED("blocked"),
    SEALED("sealed"),
    KEPT("kept");

    private final String code;

    WhisperDeliveryStatus(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public static WhisperDeliveryStatus from(String value) {
        // Input is trimmed and lowercased, and hyphens become underscores, so " Delivered " maps
        // to DELIVERED; null becomes an empty string, which no code matches, so it throws.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (WhisperDeliveryStatus status : values()) {
            if (status.code.equals(normalized)) {
                return status;
            }
        }
        throw new WhisperException("Unknown Whisper delivery status: " + value);
    }
}
