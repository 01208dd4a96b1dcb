package io.melsaren.runtime.identity;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;

/**
 * One line of the SoftID registry ledger: the state of a SoftID and kind after an action
 * (registered, trusted or revoked). Text fields are never null, and the key hash is lower-case.
 */
public record SoftIdRecord(
    String softId,
    SoftIdKind kind,
    String label,
    String keySha256,
    boolean trusted,
    boolean active,
    String action,
    String actor,
    OffsetDateTime createdAt,
    String createdTps) {

  public SoftIdRecord {
    softId = SoftIdJson.clean(softId);
    kind = kind == null ? SoftIdKind.USER : kind;
    label = SoftIdJson.clean(label);
    keySha256 = SoftIdJson.clean(keySha256).toLowerCase(Locale.ROOT);
    action = SoftIdJson.clean(action);
    actor = SoftIdJson.clean(actor);
    createdTps = SoftIdJson.clean(createdTps);
  }

  public String toJson() {
    return SoftIdJson.object(
        "softId", softId,
        "kind", kind.code(),
        "label", label,
        "keySha256", keySha256,
        "trusted", trusted,
        "active", active,
        "action", action,
        "actor", actor,
        "createdAt", SoftIdJson.time(createdAt),
        "createdTps", createdTps);
  }

  /**
   * Returns null for a line that is not a usable record (bad JSON, SoftID, kind or time).
   */
  public static SoftIdRecord fromJson(String json) {
    try {
      Map<String, Object> fields = SoftIdJson.fields(json);
      return new SoftIdRecord(
          SoftId.parse(SoftIdJson.text(fields, "softId")).normalized(),
          SoftIdKind.from(SoftIdJson.text(fields, "kind")),
          SoftIdJson.text(fields, "label"),
          SoftIdJson.text(fields, "keySha256"),
          SoftIdJson.bool(fields, "trusted"),
          SoftIdJson.bool(fields, "active"),
          SoftIdJson.text(fields, "action"),
          SoftIdJson.text(fields, "actor"),
          SoftIdJson.time(SoftIdJson.text(fields, "createdAt")),
          SoftIdJson.text(fields, "createdTps"));
    } catch (IllegalArgumentException | SoftIdException | DateTimeParseException e) {
      return null;
    }
  }
}
