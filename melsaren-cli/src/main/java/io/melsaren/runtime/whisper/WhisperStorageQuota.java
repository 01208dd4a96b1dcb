/*
 * Reports storage quota for one owner, either a SoftID or a Whisper space id. report() derives
 * remaining and exceeded from the limit and usage. The canonical constructor only clamps, so it
 * keeps a passed-in remainingBytes rather than recomputing it.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;

public record WhisperStorageQuota(
        String owner,
        long limitBytes,
        long usedBytes,
        long remainingBytes,
        long itemCount,
        boolean exceeded,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperStorageQuota {
        owner = normalizeOwner(owner);
        limitBytes = Math.max(0, limitBytes);
        usedBytes = Math.max(0, usedBytes);
        // A limit of 0 forces remaining to 0. The exceeded check below also needs a positive
        // limit, so a zero-limit record shows nothing remaining yet is not marked exceeded by that
        // check.
        remainingBytes = limitBytes == 0 ? 0 : Math.max(0, remainingBytes);
        itemCount = Math.max(0, itemCount);
        // A caller-supplied true is kept even when usage is within the limit. This line can set
        // exceeded but never clears it.
        exceeded = (limitBytes > 0 && usedBytes > limitBytes) || exceeded;
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    static WhisperStorageQuota report(String owner, long limitBytes, long usedBytes, long itemCount, OffsetDateTime createdAt, String createdTps) {
        long normalizedLimit = Math.max(0, limitBytes);
        long normalizedUsed = Math.max(0, usedBytes);
        // For example, limit 1000 with used 1200 gives remaining 0 and exceeded true. Limit 1000
        // with used 400 gives remaining 600 and exceeded false.
        long remaining = normalizedLimit == 0 ? 0 : Math.max(0, normalizedLimit - normalizedUsed);
        boolean exceeded = normalizedLimit > 0 && normalizedUsed > normalizedLimit;
        return new WhisperStorageQuota(
                owner,
                normalizedLimit,
                normalizedUsed,
                remaining,
                itemCount,
                exceeded,
                createdAt,
                createdTps
        );
    }

    static String normalizeOwner(String owner) {
        String normalized = owner == null ? "" : owner.trim();
        if (normalized.isBlank()) {
            throw new WhisperException("Whisper storage quota owner is required.");
        }
        // The SoftID form is tried first. Only values that fail SoftId.isValid and start with
        // "space_" are treated as space ids; anything else throws.
        if (SoftId.isValid(normalized)) {
            return SoftId.parse(normalized).normalized();
        }
        if (normalized.startsWith("space_")) {
            return WhisperSpace.normalizeId(normalized);
        }
        throw new WhisperException("Whisper storage quota owner must be a SoftID or Whisper space id.");
    }
}
