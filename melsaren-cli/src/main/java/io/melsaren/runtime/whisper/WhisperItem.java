/*
 * An immutable record of one message-like item (whisper, thread, drop or vault entry) holding
 * routing fields, text content, a storage reference, delivery status and proof, signature and
 * encryption metadata. The compact constructor validates and normalizes each component and fills
 * defaults, so its text fields are non-null. The two shorter constructors pass "{}" for
 * encryptionJson, and one of them also passes zero storage bytes. inboxFor and vaultFor decide
 * which owner listing an item belongs to, and hasLocalEncryption tells readers whether
 * encryptionJson carries metadata.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.UUID;

public record WhisperItem(
        String id,
        WhisperItemType type,
        String from,
        String to,
        String subject,
        String body,
        String storageUri,
        long storageBytes,
        String space,
        WhisperDeliveryStatus status,
        boolean shouldNotify,
        String proofSha256,
        String signatureJson,
        String encryptionJson,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperItem {
        id = normalizeId(id);
        // A null type defaults to WHISPER.
        type = type == null ? WhisperItemType.WHISPER : type;
        from = SoftId.parse(from).normalized();
        to = normalizeTo(to);
        // Limits apply after trimming: subject 160, body 8192, storageUri 1024 and space 128
        // characters. Longer input throws rather than being cut.
        subject = normalizeText(subject, 160, "subject");
        body = normalizeText(body, 8192, "body");
        storageUri = normalizeText(storageUri, 1024, "storageUri");
        // Negative sizes clamp to 0.
        storageBytes = Math.max(0L, storageBytes);
        space = normalizeText(space, 128, "space");
        status = status == null ? WhisperDeliveryStatus.QUEUED : status;
        // SILENT and BLOCKED always clear the notify flag; status was defaulted to QUEUED just
        // above.
        shouldNotify = shouldNotify && status != WhisperDeliveryStatus.SILENT && status != WhisperDeliveryStatus.BLOCKED;
        proofSha256 = normalizeProof(proofSha256);
        signatureJson = normalizeSignature(signatureJson);
        encryptionJson = normalizeEncryption(encryptionJson);
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    /**
     * Leaves out encryptionJson, which becomes "{}", the value hasLocalEncryption reads as not
     * encrypted.
     */
    public WhisperItem(
            String id,
            WhisperItemType type,
            String from,
            String to,
            String subject,
            String body,
            String storageUri,
            long storageBytes,
            String space,
            WhisperDeliveryStatus status,
            boolean shouldNotify,
            String proofSha256,
            String signatureJson,
            OffsetDateTime createdAt,
            String createdTps
    ) {
        this(id, type, from, to, subject, body, storageUri, storageBytes, space, status, shouldNotify,
                proofSha256, signatureJson, "{}", createdAt, createdTps);
    }

    /**
     * Also leaves out storageBytes, which is set to 0.
     */
    public WhisperItem(
            String id,
            WhisperItemType type,
            String from,
            String to,
            String subject,
            String body,
            String storageUri,
            String space,
            WhisperDeliveryStatus status,
            boolean shouldNotify,
            String proofSha256,
            String signatureJson,
            OffsetDateTime createdAt,
            String createdTps
    ) {
        this(id, type, from, to, subject, body, storageUri, 0L, space, status, shouldNotify,
                proofSha256, signatureJson, "{}", createdAt, createdTps);
    }

    public boolean inboxFor(String owner) {
        String normalized = SoftId.parse(owner).normalized();
        // Blocked items never appear in the recipient's inbox, even when the owner matches.
        return normalized.equals(to) && status != WhisperDeliveryStatus.BLOCKED;
    }

    public boolean vaultFor(String owner) {
        String normalized = SoftId.parse(owner).normalized();
        // Only VAULT_ITEM entries count, and they belong to their sender, not a recipient.
        return type == WhisperItemType.VAULT_ITEM && normalized.equals(from);
    }

    public boolean hasLocalEncryption() {
        // The constructor already turns blank into "{}", so in practice only a non-empty object
        // counts as encrypted.
        return !encryptionJson.isBlank() && !"{}".equals(encryptionJson);
    }

    static String newId(WhisperItemType type) {
        // For example, a DROP gets "drop_" plus 32 hex digits; any type not listed, including
        // null, gets "whisper_".
        String prefix = type == WhisperItemType.THREAD ? "thread"
                : type == WhisperItemType.DROP ? "drop"
                : type == WhisperItemType.VAULT_ITEM ? "vault"
                : "whisper";
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String normalizeId(String value) {
        // A missing id is always generated with the "whisper_" prefix here, whatever the item's
        // type.
        String normalized = value == null || value.isBlank() ? newId(WhisperItemType.WHISPER) : value.trim();
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new WhisperException("Invalid Whisper item id: " + value);
        }
        return normalized;
    }

    private static String normalizeTo(String value) {
        // An empty recipient stays "" instead of being parsed; encryption then falls back to the
        // sender as key owner.
        String normalized = value == null ? "" : value.trim();
        return normalized.isBlank() ? "" : SoftId.parse(normalized).normalized();
    }

    private static String normalizeText(String value, int max, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() > max) {
            throw new WhisperException("Whisper " + label + " is too long.");
        }
        return normalized;
    }

    private static String normalizeProof(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Empty is allowed; otherwise the value must be 64 hex digits, and uppercase input passes
        // because it is lowercased first.
        if (!normalized.isBlank() && !normalized.matches("[a-f0-9]{64}")) {
            throw new WhisperException("Whisper proofSha256 must be a 64 character hex digest.");
        }
        return normalized;
    }

    private static String normalizeSignature(String value) {
        String normalized = value == null || value.isBlank() ? "{}" : value.trim();
        // Only the outer braces are checked; the content is not parsed here.
        if (normalized.startsWith("{") && normalized.endsWith("}")) {
            return normalized;
        }
        throw new WhisperException("Whisper signatureJson must be a JSON object.");
    }

    private static String normalizeEncryption(String value) {
        String normalized = value == null || value.isBlank() ? "{}" : value.trim();
        if (normalized.startsWith("{") && normalized.endsWith("}")) {
            return normalized;
        }
        throw new WhisperException("Whisper encryptionJson must be a JSON object.");
    }
}
