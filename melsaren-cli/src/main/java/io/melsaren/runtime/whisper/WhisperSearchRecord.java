/*
 * Holds one search index entry for a Drop or Vault item. The compact constructor trims, bounds and
 * validates every field, so any instance already meets the id pattern, length and type rules
 * below. The owner goes through WhisperStorageQuota.normalizeOwner and so accepts the same SoftID
 * or space id forms as quota records.
 */
package io.melsaren.runtime.whisper;

import java.time.OffsetDateTime;
import java.util.UUID;

public record WhisperSearchRecord(
        String id,
        String itemId,
        String owner,
        WhisperItemType type,
        String title,
        String storageUri,
        long storageBytes,
        String preview,
        String tokens,
        OffsetDateTime indexedAt,
        String indexedTps
) {
    public WhisperSearchRecord {
        id = normalizeId(id);
        itemId = normalizeItemId(itemId);
        owner = WhisperStorageQuota.normalizeOwner(owner);
        // A null type defaults to DROP. Any type other than DROP or VAULT_ITEM is rejected, not
        // coerced.
        type = type == null ? WhisperItemType.DROP : type;
        if (type != WhisperItemType.DROP && type != WhisperItemType.VAULT_ITEM) {
            throw new WhisperException("Whisper search index only supports Drops and Vault items.");
        }
        title = normalizeText(title, 160, "title");
        storageUri = normalizeText(storageUri, 1024, "storageUri");
        // Negative byte counts clamp to 0, for example -5 becomes 0.
        storageBytes = Math.max(0, storageBytes);
        preview = normalizeText(preview, 4096, "preview");
        tokens = normalizeText(tokens, 4096, "tokens");
        // A missing timestamp becomes the construction time.
        indexedAt = indexedAt == null ? OffsetDateTime.now() : indexedAt;
        indexedTps = indexedTps == null ? "" : indexedTps.trim();
    }

    public static String newId() {
        return "search_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String normalizeId(String value) {
        // A null or blank id is replaced by newId(): "search_" plus 32 hex characters, 39 in all,
        // which fits the 128-character pattern.
        String normalized = value == null || value.isBlank() ? newId() : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper search id: " + value);
        }
        return normalized;
    }

    private static String normalizeItemId(String value) {
        // Unlike the record id, the item id has no default. Null becomes empty and then fails the
        // {1,128} pattern.
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper search item id: " + value);
        }
        return normalized;
    }

    private static String normalizeText(String value, int max, String label) {
        String normalized = value == null ? "" : value.trim();
        // Length is checked after trimming, so surrounding whitespace does not count toward the
        // limit. An empty result is allowed.
        if (normalized.length() > max) {
            throw new WhisperException("Whisper search " + label + " is too long.");
        }
        return normalized;
    }
}
