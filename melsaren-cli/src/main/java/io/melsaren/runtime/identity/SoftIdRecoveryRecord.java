package io.melsaren.runtime.identity;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * One line of softid/recovery.jsonl. action is issued, used or revoked; the token itself is never
 * stored, only its SHA-256.
 */
public record SoftIdRecoveryRecord(
    String recoveryId,
    String softId,
    SoftIdKind kind,
    String tokenSha256,
    String action,
    String actor,
    OffsetDateTime createdAt,
    String createdTps) {

  public SoftIdRecoveryRecord {
    recoveryId = SoftIdJson.clean(recoveryId);
    softId = SoftIdJson.clean(softId);
    kind = kind == null ? SoftIdKind.USER : kind;
    tokenSha256 = SoftIdJson.clean(tokenSha256);
    action = SoftIdJson.clean(action);
    actor = SoftIdJson.clean(actor);
    createdTps = SoftIdJson.clean(createdTps);
  }

  public static String newId() {
    return SoftIdJson.newId("recovery");
  }

  /** True while the token can still be used. */
  public boolean issued() {
    return "issued".equals(action);
  }

  public String toJson() {
    return SoftIdJson.object(
        "recoveryId", recoveryId,
        "softId", softId,
        "kind", kind.code(),
        "tokenSha256", tokenSha256,
        "action", action,
        "actor", actor,
        "createdAt", SoftIdJson.time(createdAt),
        "createdTps", createdTps);
  }

  /** Returns null for a line that is not a usable record. */
  public static SoftIdRecoveryRecord fromJson(String json) {
    try {
      Map<String, Object> fields = SoftIdJson.fields(json);
      String recoveryId = SoftIdJson.text(fields, "recoveryId");
      if (recoveryId.isBlank()) {
        return null;
      }
      return new SoftIdRecoveryRecord(
          recoveryId,
          SoftId.parse(SoftIdJson.text(fields, "softId")).normalized(),
          SoftIdKind.from(SoftIdJson.text(fields, "kind")),
          SoftIdJson.text(fields, "tokenSha256"),
          SoftIdJson.text(fields, "action"),
          SoftIdJson.text(fields, "actor"),
          SoftIdJson.time(SoftIdJson.text(fields, "createdAt")),
          SoftIdJson.text(fields, "createdTps"));
    } catch (IllegalArgumentException | SoftIdException | DateTimeParseException e) {
      return null;
    }
  }
}
