/*
 * Links a SoftID to a space with a role. The space id must match WhisperSpace's format, a null
 * role defaults to MEMBER, and a null actor or tps becomes an empty string.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;

import java.time.OffsetDateTime;

public record WhisperSpaceMember(
        String spaceId,
        String member,
        WhisperSpaceRole role,
        String actor,
        OffsetDateTime createdAt,
        String createdTps
) {
    public WhisperSpaceMember {
        spaceId = WhisperSpace.normalizeId(spaceId);
        member = SoftId.parse(member).normalized();
        role = role == null ? WhisperSpaceRole.MEMBER : role;
        actor = actor == null ? "" : actor.trim();
        createdAt = createdAt == null ? OffsetDateTime.now() : createdAt;
        createdTps = createdTps == null ? "" : createdTps.trim();
    }
}
