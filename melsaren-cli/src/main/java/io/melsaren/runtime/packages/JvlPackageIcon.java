/*
 * Holds a package's VISIG icon reference, trimming fields and replacing blank ones with defaults.
 */
package io.melsaren.runtime.packages;

public record JvlPackageIcon(String path, String token, String mode, String version) {
  public static final String CANONICAL_PATH = "meta/icon.visig.json";

  public JvlPackageIcon {
    path = blankDefault(path, CANONICAL_PATH);
    token = blankDefault(token, "app.unknown");
    // Any mode other than "compact", compared ignoring case and including null, is stored as
    // "expanded".
    mode = "compact".equalsIgnoreCase(mode) ? "compact" : "expanded";
    version = blankDefault(version, "v2");
  }

  private static String blankDefault(String value, String fallback) {
    return value == null || value.isBlank() ? fallback : value.trim();
  }
}
