/*
 * Holds one permission an app declares, checking its name against the definition naming rule and
 * storing a null reason as an empty string.
 */
package io.melsaren.runtime.permissions;

public record MelsarenPermissionDeclaration(
    String name,
    boolean required,
    String reason
) {
  public MelsarenPermissionDeclaration {
    name = MelsarenPermissionDefinition.requirePermissionName(name);
    reason = reason == null ? "" : reason.trim();
  }
}
