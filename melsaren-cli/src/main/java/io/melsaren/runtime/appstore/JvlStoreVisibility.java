package io.melsaren.runtime.appstore;

import java.util.Locale;

/**
 * Who may see a store listing. name().toLowerCase() is the stored and printed form.
 */
public enum JvlStoreVisibility {
    PUBLIC,
    PRIVATE,
    ENTERPRISE;

    /**
     * Case-insensitive. Null or blank gives PUBLIC (older catalog lines have no visibility);
     * unknown values throw JvlStoreException.
     */
    public static JvlStoreVisibility from(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return PUBLIC;
        }
        for (JvlStoreVisibility visibility : values()) {
            if (visibility.name().equals(normalized)) {
                return visibility;
            }
        }
        throw new JvlStoreException("Unknown store visibility: " + value + " (use public, private or enterprise)");
    }
}
