/*
 * Records one permission's declared and granted status for an app version, along with its
 * definition and details of the last change.
 */
package io.melsaren.runtime.permissions;

import java.time.OffsetDateTime;

public record MelsarenPermissionState(
    String appId,
    String version,
    String permission,
    boolean declared,
    boolean granted,
    boolean required,
    String declarationReason,
    MelsarenPermissionDefinition definition,
    String actor,
    String reason,
    boolean specialApproval,
    String action,
    OffsetDateTime updatedAt,
    String updatedTps
) {
  /**
   * Strings that describe the change are trimmed and never null, while appId and version are
   * stored exactly as given.
   */
  public MelsarenPermissionState {
    permission = MelsarenPermissionDefinition.requirePermissionName(permission);
    declarationReason = declarationReason == null ? "" : declarationReason.trim();
    // Runs after the name is validated. A missing definition comes from the registry, so an
    // unregistered name gets the "custom" SENSITIVE fallback.
    definition = definition == null ? MelsarenPermissionRegistry.describe(permission) : definition;
    actor = actor == null ? "" : actor.trim();
    reason = reason == null ? "" : reason.trim();
    action = action == null ? "" : action.trim();
    // A null timestamp becomes the time of construction, so two states built from the same inputs
    // can differ here.
    updatedAt = updatedAt == null ? OffsetDateTime.now() : updatedAt;
    updatedTps = updatedTps == null ? "" : updatedTps.trim();
  }
}
