/*
 * Describes one permission by name, group, risk level and text, with defaults filled in and the
 * shared naming rule used across the package.
 */
package io.melsaren.runtime.permissions;

public record MelsarenPermissionDefinition(
    String name,
    String group,
    MelsarenPermissionRisk risk,
    String description
) {
  public MelsarenPermissionDefinition {
    name = requirePermissionName(name);
    // A missing or blank group falls back to the permission name, so "camera" alone gives group
    // "camera".
    group = group == null || group.isBlank() ? name : group.trim();
    // A null risk is treated as SENSITIVE.
    risk = risk == null ? MelsarenPermissionRisk.SENSITIVE : risk;
    description = description == null ? "" : description.trim();
  }

  public boolean requiresClearExplanation() {
    return risk.requiresClearExplanation();
  }

  public boolean requiresSpecialApproval() {
    return risk.requiresSpecialApproval();
  }

  /**
   * Trims the value, then requires dot-separated lowercase segments that each start with a letter:
   * "files.read.optional" passes, while "Files", "files..read" and "3d" throw. Null becomes "" and
   * also throws.
   */
  static String requirePermissionName(String value) {
    String normalized = value == null ? "" : value.trim();
    if (!normalized.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
      throw new MelsarenPermissionException("Invalid Melsaren permission name: " + value);
    }
    return normalized;
  }
}
