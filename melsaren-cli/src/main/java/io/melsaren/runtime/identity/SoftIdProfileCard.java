package io.melsaren.runtime.identity;

/**
 * What a SoftID shows to others: the registry record plus whether this device holds the matching
 * key pair (localSigningReady).
 */
public record SoftIdProfileCard(
    String softId,
    SoftIdKind kind,
    String label,
    String keySha256,
    boolean trusted,
    boolean active,
    boolean localSigningReady,
    String createdTps) {

  public static SoftIdProfileCard from(SoftIdRecord record, boolean localSigningReady) {
    return new SoftIdProfileCard(
        record.softId(),
        record.kind(),
        record.label(),
        record.keySha256(),
        record.trusted(),
        record.active(),
        localSigningReady,
        record.createdTps());
  }

  /** The label, or the SoftID when no label was given. */
  public String displayName() {
    return label == null || label.isBlank() ? softId : label;
  }

  /** revoked when inactive, else trusted or registered. */
  public String status() {
    if (!active) {
      return "revoked";
    }
    return trusted ? "trusted" : "registered";
  }

  public String toJson() {
    return SoftIdJson.object(
        "softId", softId,
        "kind", kind.code(),
        "label", label,
        "displayName", displayName(),
        "status", status(),
        "keySha256", keySha256,
        "trusted", trusted,
        "active", active,
        "localSigningReady", localSigningReady,
        "createdTps", createdTps);
  }
}
