/*
 * An owner's rule that matches incoming items by sender and item type, with "*" in either position
 * as a wildcard, and states the action to take. The compact constructor normalizes every
 * component, so a rule that constructs has an id, a normalized owner, valid patterns and notify
 * and tick-auth flags that agree with its action.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.UUID;

public record WhisperFieldRule(
        String id,
        String owner,
        String from,
        String type,
        WhisperFieldAction action,
        boolean shouldNotify,
        boolean requiresTickAuth,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperFieldRule {
        id = normalizeId(id);
        owner = SoftId.parse(owner).normalized();
        from = normalizeFrom(from);
        type = normalizeType(type);
        action = action == null ? WhisperFieldAction.ALLOW : action;
        // REQUIRE_TICKAUTH forces the flag on even when false is passed; for other actions a
        // passed true is kept.
        requiresTickAuth = requiresTickAuth || action == WhisperFieldAction.REQUIRE_TICKAUTH;
        // Action was defaulted on the line above, so a null action counts as ALLOW here; SILENT
        // and BLOCK always clear the notify flag.
        shouldNotify = shouldNotify && action != WhisperFieldAction.SILENT && action != WhisperFieldAction.BLOCK;
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    /**
     * Sender goes through the same SoftId normalization as from, so both sides compare on one
     * form; a null item type becomes "", which only the "*" type matches because normalizeType
     * never yields "".
     */
    public boolean matches(String sender, WhisperItemType itemType) {
        String normalizedSender = SoftId.parse(sender).normalized();
        String normalizedType = itemType == null ? "" : itemType.code();
        if (!"*".equals(from) && !from.equals(normalizedSender)) {
            return false;
        }
        return "*".equals(type) || type.equals(normalizedType);
    }

    static String newId() {
        return "field_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String normalizeId(String value) {
        String normalized = value == null || value.isBlank() ? newId() : value.trim();
        // Ids are 1 to 128 letters, digits, underscores, dots, colons or hyphens; a generated
        // "field_" plus 32 hex id always fits.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper field rule id: " + value);
        }
        return normalized;
    }

    private static String normalizeFrom(String value) {
        String normalized = value == null || value.isBlank() ? "*" : value.trim();
        // A blank sender becomes the wildcard "*", which is kept as is instead of being parsed as
        // a SoftId.
        return "*".equals(normalized) ? normalized : SoftId.parse(normalized).normalized();
    }

    private static String normalizeType(String value) {
        String normalized = value == null || value.isBlank() ? "*" : value.trim().toLowerCase(Locale.ROOT);
        // Types are lowercased first, then must be dot-separated segments that each start with a
        // letter, so "Drop.File" is accepted as "drop.file" while "1drop" or "drop." throw.
        if ("*".equals(normalized) || normalized.matches("[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*")) {
            return normalized;
        }
        throw new WhisperException("Invalid Whisper field type: " + value);
    }
}
