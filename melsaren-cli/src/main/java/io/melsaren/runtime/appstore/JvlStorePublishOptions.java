/*
 * Settings for publishing to the store: a checked category set, a visibility and flags for trust
 * claims and forcing. The compact constructor passes every category set through
 * normalizeCategories and turns a null visibility into PUBLIC. defaults() and forced() build fresh
 * instances through that same constructor, so their results are checked the same way.
 */
package io.melsaren.runtime.appstore;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public record JvlStorePublishOptions(
        Set<String> categories,
        JvlStoreVisibility visibility,
        boolean verifiedDeveloper,
        boolean auditedLaw,
        boolean nexteraCertified,
        boolean force
) {
    public JvlStorePublishOptions {
        categories = normalizeCategories(categories);
        visibility = visibility == null ? JvlStoreVisibility.PUBLIC : visibility;
    }

    public static JvlStorePublishOptions defaults() {
        return new JvlStorePublishOptions(Set.of(), JvlStoreVisibility.PUBLIC, false, false, false, false);
    }

    public JvlStorePublishOptions forced() {
        return new JvlStorePublishOptions(categories, visibility, verifiedDeveloper, auditedLaw, nexteraCertified, true);
    }

    private static Set<String> normalizeCategories(Collection<String> values) {
        Set<String> normalized = new LinkedHashSet<>();
        // A null collection gives an empty immutable set.
        if (values == null) {
            return Set.of();
        }
        for (String value : values) {
            String category = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            if (category.isBlank()) {
                continue;
            }
            // After trimming and lowercasing, a category must start with a letter and hold 1 to 64
            // letters, digits or hyphens: " Web-Tools " becomes "web-tools", while "3d" throws.
            if (!category.matches("[a-z][a-z0-9-]{0,63}")) {
                throw new JvlStoreException("Invalid app category: " + value);
            }
            normalized.add(category);
        }
        // The LinkedHashSet has already merged duplicates such as "Games" and "games"; Set.copyOf
        // returns an immutable set whose iteration order is unspecified.
        return Set.copyOf(normalized);
    }
}
