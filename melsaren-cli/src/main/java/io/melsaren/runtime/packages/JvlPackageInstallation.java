/*
 * Result of a package install: its metadata, the install root, the registry and OpenLogs paths,
 * and any warnings.
 */
package io.melsaren.runtime.packages;

import java.nio.file.Path;
import java.util.List;

public record JvlPackageInstallation(
    JvlPackageInfo packageInfo,
    Path installRoot,
    Path registry,
    Path openLogs,
    List<String> warnings) {
  public JvlPackageInstallation(
      JvlPackageInfo packageInfo,
      Path installRoot,
      Path registry,
      Path openLogs) {
    // This form records no warnings.
    this(packageInfo, installRoot, registry, openLogs, List.of());
  }

  public JvlPackageInstallation {
    // Null warnings become an empty list. Otherwise List.copyOf makes an immutable copy and throws
    // if any element is null.
    warnings = warnings == null ? List.of() : List.copyOf(warnings);
  }
}
