package io.melsaren.runtime.identity;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * One line of softid/guardians.jsonl. Actions: guardian_added and guardian_removed (recoveryId
 * and tokenSha256 empty), then recovery_requested, recovery_approved, recovery_used and
 * recovery_revoked, which share the recoveryId and token hash of their request.
 */
public record SoftIdGuardianRecord(
    String eventId,
    String recoveryId,
    String softId,
    SoftIdKind kind,
    String guardianSoftId,
    String tokenSha256,
    int threshold,
    String action,
    String actor,
    OffsetDateTime createdAt,
    String createdTps) {

  public SoftIdGuardianRecord {
    eventId = SoftIdJson.clean(eventId);
    recoveryId = SoftIdJson.clean(recoveryId);
    softId = SoftIdJson.clean(softId);
    kind = kind == null ? SoftIdKind.USER : kind;
    guardianSoftId = SoftIdJson.clean(guardianSoftId);
    tokenSha256 = SoftIdJson.clean(tokenSha256);
    action = SoftIdJson.clean(action);
    actor = SoftIdJson.clean(actor);
    createdTps = SoftIdJson.clean(createdTps);
  }

  public static String newEventId() {
    return SoftIdJson.newId("guardian");
  }

  public static String newRecoveryId() {
    return SoftIdJson.newId("grecovery");
  }

  public boolean recoveryRequested() {
    return "recovery_requested".equals(action);
  }

  public boolean recoveryApproved() {
    return "recovery_approved".equals(action);
  }

  /** A used or revoked recovery is closed. */
  public boolean recoveryClosed() {
    return "recovery_used".equals(action) || "recovery_revoked".equals(action);
  }

  public String toJson() {
    return SoftIdJson.object(
        "eventId", eventId,
        "recoveryId", recoveryId,
        "softId", softId,
        "kind", kind.code(),
        "guardianSoftId", guardianSoftId,
        "tokenSha256", tokenSha256,
        "threshold", threshold,
        "action", action,
        "actor", actor,
        "createdAt", SoftIdJson.time(createdAt),
        "createdTps", createdTps);
  }

  /** Returns null for a line that is not a usable record. */
  public static SoftIdGuardianRecord fromJson(String json) {
    try {
      Map<String, Object> fields = SoftIdJson.fields(json);
      String eventId = SoftIdJson.text(fields, "eventId");
      if (eventId.isBlank()) {
        return null;
      }
      String guardian = SoftIdJson.text(fields, "guardianSoftId");
      return new SoftIdGuardianRecord(
          eventId,
          SoftIdJson.text(fields, "recoveryId"),
          SoftId.parse(SoftIdJson.text(fields, "softId")).normalized(),
          SoftIdKind.from(SoftIdJson.text(fields, "kind")),
          guardian.isBlank() ? "" : SoftId.parse(guardian).normalized(),
          SoftIdJson.text(fields, "tokenSha256"),
          SoftIdJson.integer(fields, "threshold"),
          SoftIdJson.text(fields, "action"),
          SoftIdJson.text(fields, "actor"),
          SoftIdJson.time(SoftIdJson.text(fields, "createdAt")),
          SoftIdJson.text(fields, "createdTps"));
    } catch (IllegalArgumentException | SoftIdException | DateTimeParseException e) {
      return null;
    }
  }
}
