/*
 * Tracks delivery of one item to one endpoint as a sync queue entry. It holds the attempt count,
 * the local and remote proof digests, the receipt and the next retry time. The compact constructor
 * validates fields and fills defaults, so a record built without a status or policy starts PENDING
 * with LOCAL_WINS. key() pairs the item id with the endpoint to identify records aimed at the same
 * delivery target.
 */
package io.melsaren.runtime.whisper;

import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.UUID;

public record WhisperSyncRecord(
        String id,
        String itemId,
        String endpoint,
        WhisperSyncStatus status,
        WhisperSyncConflictPolicy conflictPolicy,
        int attempts,
        String localProofSha256,
        String remoteProofSha256,
        String receiptTps,
        String lastError,
        OffsetDateTime nextAttemptAt,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperSyncRecord {
        id = normalizeId(id);
        itemId = normalizeItemId(itemId);
        endpoint = normalizeText(endpoint, 1024, "endpoint");
        // The endpoint is trimmed, capped at 1024 characters and must not be blank.
        if (endpoint.isBlank()) {
            throw new WhisperException("Whisper sync endpoint is required.");
        }
        status = status == null ? WhisperSyncStatus.PENDING : status;
        conflictPolicy = conflictPolicy == null ? WhisperSyncConflictPolicy.LOCAL_WINS : conflictPolicy;
        attempts = Math.max(0, attempts);
        // The local proof is mandatory. The remote proof may stay empty until one is known. Both
        // are lowercased before the hex check.
        localProofSha256 = normalizeProof(localProofSha256, false);
        remoteProofSha256 = normalizeProof(remoteProofSha256, true);
        receiptTps = receiptTps == null ? "" : receiptTps.trim();
        lastError = normalizeText(lastError, 512, "lastError");
        // A null next attempt time defaults to the construction time.
        nextAttemptAt = nextAttemptAt == null ? OffsetDateTime.now() : nextAttemptAt;
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    public static String newId() {
        return "sync_" + UUID.randomUUID().toString().replace("-", "");
    }

    public String key() {
        // The newline separator cannot collide: the item id pattern excludes newlines, so
        // splitting at the first newline always recovers the item id and the endpoint.
        return itemId + "\n" + endpoint;
    }

    private static String normalizeId(String value) {
        String normalized = value == null || value.isBlank() ? newId() : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper sync id: " + value);
        }
        return normalized;
    }

    private static String normalizeItemId(String value) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper sync item id: " + value);
        }
        return normalized;
    }

    private static String normalizeText(String value, int max, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() > max) {
            throw new WhisperException("Whisper sync " + label + " is too long.");
        }
        return normalized;
    }

    /**
     * For example, an uppercase 64-character hex digest is lowercased and accepted. A 40-character
     * digest, or an empty value when blank is not allowed, throws.
     */
    private static String normalizeProof(String value, boolean allowBlank) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank() && allowBlank) {
            return "";
        }
        if (!normalized.matches("[a-f0-9]{64}")) {
            throw new WhisperException("Whisper sync proof must be a 64 character hex digest.");
        }
        return normalized;
    }
}
