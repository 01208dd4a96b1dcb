package io.melsaren.runtime.identity;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * One selection of the current local identity, as kept in softid/current-identity.jsonl.
 */
public record SoftIdLocalIdentity(
    String selectionId,
    String softId,
    SoftIdKind kind,
    String label,
    String keySha256,
    String actor,
    OffsetDateTime selectedAt,
    String selectedTps) {

  public SoftIdLocalIdentity {
    selectionId = SoftIdJson.clean(selectionId);
    softId = SoftIdJson.clean(softId);
    kind = kind == null ? SoftIdKind.USER : kind;
    label = SoftIdJson.clean(label);
    keySha256 = SoftIdJson.clean(keySha256);
    actor = SoftIdJson.clean(actor);
    selectedTps = SoftIdJson.clean(selectedTps);
  }

  public static String newId() {
    return SoftIdJson.newId("identity");
  }

  /** The label, or the SoftID when no label was given. */
  public String displayName() {
    return label.isBlank() ? softId : label;
  }

  public String toJson() {
    return SoftIdJson.object(
        "selectionId", selectionId,
        "softId", softId,
        "kind", kind.code(),
        "label", label,
        "keySha256", keySha256,
        "actor", actor,
        "selectedAt", SoftIdJson.time(selectedAt),
        "selectedTps", selectedTps);
  }

  /** Returns null for a line that is not a usable selection. */
  public static SoftIdLocalIdentity fromJson(String json) {
    try {
      Map<String, Object> fields = SoftIdJson.fields(json);
      String selectionId = SoftIdJson.text(fields, "selectionId");
      if (selectionId.isBlank()) {
        return null;
      }
      return new SoftIdLocalIdentity(
          selectionId,
          SoftId.parse(SoftIdJson.text(fields, "softId")).normalized(),
          SoftIdKind.from(SoftIdJson.text(fields, "kind")),
          SoftIdJson.text(fields, "label"),
          SoftIdJson.text(fields, "keySha256"),
          SoftIdJson.text(fields, "actor"),
          SoftIdJson.time(SoftIdJson.text(fields, "selectedAt")),
          SoftIdJson.text(fields, "selectedTps"));
    } catch (IllegalArgumentException | SoftIdException | DateTimeParseException e) {
      return null;
    }
  }
}
