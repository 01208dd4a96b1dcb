/*
 * Pairs package metadata with its install directory. appId, version and entry are read from
 * packageInfo.
 */
package io.melsaren.runtime.packages;

import java.nio.file.Path;

public record JvlInstalledApp(JvlPackageInfo packageInfo, Path installRoot) {
  public JvlInstalledApp {
    // A null installRoot throws NullPointerException; any other value is stored as an absolute,
    // normalized path.
    installRoot = installRoot.toAbsolutePath().normalize();
  }

  public String appId() {
    return packageInfo.appId();
  }

  public String version() {
    return packageInfo.version();
  }

  public String entry() {
    return packageInfo.entry();
  }

  public Path appRoot() {
    return installRoot.resolve("app").normalize();
  }
}
