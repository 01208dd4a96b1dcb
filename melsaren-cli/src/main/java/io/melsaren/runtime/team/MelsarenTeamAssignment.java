/*
 * Validated pairing of a team role with a planned headcount; null role or negative count throws,
 * and owner and notes become trimmed non-null strings.
 */
package io.melsaren.runtime.team;

public record MelsarenTeamAssignment(
        MelsarenTeamRole role,
        int plannedCount,
        String owner,
        String notes
) {
    public MelsarenTeamAssignment {
        if (role == null) throw new IllegalArgumentException("Team assignment role is required.");
        if (plannedCount < 0) throw new IllegalArgumentException("Team assignment count cannot be negative.");
        owner = owner == null ? "" : owner.trim();
        notes = notes == null ? "" : notes.trim();
    }

    /**
     * True when planned meets the role minimum: minimum 1 with planned 0 gives false, planned 1 or
     * more gives true.
     */
    public boolean staffed() {
        return plannedCount >= role.minimumCount();
    }
}
