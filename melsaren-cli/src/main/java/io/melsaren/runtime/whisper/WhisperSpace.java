/*
 * Describes a shared space with its owner, name and description. The compact constructor validates
 * and normalizes each field. normalizeId is package-visible and is reused by WhisperSpaceMember
 * and WhisperStorageQuota, so all three enforce one space id format.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;
import java.util.UUID;

public record WhisperSpace(
        String id,
        String owner,
        String name,
        String description,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperSpace {
        id = normalizeId(id);
        // The owner is replaced by its SoftId.parse(...).normalized() form.
        owner = SoftId.parse(owner).normalized();
        name = normalizeText(name, 96, "name");
        // This check runs after trimming, so a whitespace-only name is rejected even though
        // normalizeText itself allows empty.
        if (name.isBlank()) {
            throw new WhisperException("Whisper space name is required.");
        }
        description = normalizeText(description, 512, "description");
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }

    static String newId() {
        return "space_" + UUID.randomUUID().toString().replace("-", "");
    }

    static String normalizeId(String value) {
        String normalized = value == null || value.isBlank() ? newId() : value.trim();
        // Requires the "space_" prefix followed by 8 to 128 allowed characters. A generated id has
        // 32 hex characters after the prefix and passes.
        if (!normalized.matches("space_[A-Za-z0-9_.:-]{8,128}")) {
            throw new WhisperException("Invalid Whisper space id: " + value);
        }
        return normalized;
    }

    private static String normalizeText(String value, int max, String label) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.length() > max) {
            throw new WhisperException("Whisper space " + label + " is too long.");
        }
        return normalized;
    }
}
