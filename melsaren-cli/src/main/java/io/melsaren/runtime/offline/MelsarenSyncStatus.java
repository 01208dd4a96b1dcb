/*
 * Defines the four states of a queued sync operation, each with a lowercase id stored in queue
 * data and a display label. fromId maps a stored value back to a state and falls back to PENDING
 * when the normalized value matches no id.
 */
package io.melsaren.runtime.offline;

public enum MelsarenSyncStatus {
  PENDING("pending", "Pending"),
  FAILED("failed", "Failed"),
  CONFLICT("conflict", "Conflict"),
  SYNCED("synced", "Synced");

  private final String id;
  private final String label;

  MelsarenSyncStatus(String id, String label) {
    this.id = id;
    this.label = label;
  }

  public String id() {
    return id;
  }

  public String label() {
    return label;
  }

  static MelsarenSyncStatus fromId(String value) {
    String normalized = MelsarenOfflineMetric.normalize(value);
    for (MelsarenSyncStatus status : values()) {
      if (status.id.equals(normalized)) {
        return status;
      }
    }
    return PENDING;
  }
}
