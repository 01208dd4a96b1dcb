/*
 * Immutable developer entry whose constructor trims all text, turns nulls into empty strings,
 * lowercases the key hash and gives a blank source the value "package-signature".
 */
package io.melsaren.runtime.appstore;

import java.util.Locale;

public record JvlStoreDeveloper(String softId, String label, String keySha256, boolean verified, boolean active, String source) {
    public JvlStoreDeveloper {
        softId = softId == null ? "" : softId.trim();
        label = label == null ? "" : label.trim();
        keySha256 = keySha256 == null ? "" : keySha256.trim().toLowerCase(Locale.ROOT);
        source = source == null || source.isBlank() ? "package-signature" : source.trim();
    }

    public String displayName() {
        // Falls back to softId when label is blank, so the result is empty only if both are empty.
        return label.isBlank() ? softId : label;
    }
}
