/*
 * Describes one local storage schema step as an id, a version range and an action run against the
 * database. The compact constructor rejects a bad id, a negative fromVersion, a toVersion that
 * does not exceed fromVersion, and a null action. apply simply hands the database to that action.
 */
package io.melsaren.runtime.storage;

import java.util.Objects;
import java.util.function.Consumer;

/** One schema migration step for local storage. */
public record MelsarenLocalDatabaseMigration(
        String id,
        int fromVersion,
        int toVersion,
        Consumer<MelsarenLocalDatabase> action) {
    public MelsarenLocalDatabaseMigration {
        id = requireId(id);
        if (fromVersion < 0) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_migration", "Migration fromVersion must be zero or greater.");
        }
        // An equal version also fails here, e.g. 2→2; a valid step such as 0→1 or 1→3 must move
        // forward.
        if (toVersion <= fromVersion) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_migration", "Migration toVersion must be greater than fromVersion.");
        }
        action = Objects.requireNonNull(action, "migration action");
    }

    void apply(MelsarenLocalDatabase database) {
        action.accept(database);
    }

    private static String requireId(String value) {
        // A null id becomes "" and then fails the pattern; surrounding whitespace is trimmed, and
        // the trimmed value is the one stored.
        String normalized = value == null ? "" : value.trim();
        // After trimming, the id must be 1 to 128 characters drawn from ASCII letters, digits,
        // underscore, dot, colon and hyphen.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.local.invalid_migration", "Invalid migration id: " + value);
        }
        return normalized;
    }
}
