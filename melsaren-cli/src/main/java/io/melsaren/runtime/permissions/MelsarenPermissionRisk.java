/*
 * Ranks how sensitive a permission is and answers which levels need an explanation or special
 * approval.
 */
package io.melsaren.runtime.permissions;

public enum MelsarenPermissionRisk {
  LOW,
  SENSITIVE,
  DANGEROUS,
  BACKGROUND;

  /**
   * Only LOW returns false.
   */
  public boolean requiresClearExplanation() {
    return this == SENSITIVE || this == DANGEROUS || this == BACKGROUND;
  }

  public boolean requiresSpecialApproval() {
    return this == BACKGROUND;
  }

}
