/*
 * Carries the force and developer-mode install flags plus a TPS setting. Static factories give the
 * three common starting points, and the with* methods derive changed copies.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.tps.MelsarenTps;

public record JvlPackageInstallOptions(boolean force, boolean developerMode, String tps) {
  public JvlPackageInstallOptions(boolean force, boolean developerMode) {
    this(force, developerMode, "");
  }

  /**
   * Every construction path, including the factories and withTps, passes tps through
   * MelsarenTps.resolve. The "" default is therefore resolved too.
   */
  public JvlPackageInstallOptions {
    tps = MelsarenTps.resolve(tps);
  }

  public static JvlPackageInstallOptions defaults() {
    return new JvlPackageInstallOptions(false, false, "");
  }

  public static JvlPackageInstallOptions forced() {
    return new JvlPackageInstallOptions(true, false, "");
  }

  public static JvlPackageInstallOptions devMode() {
    return new JvlPackageInstallOptions(false, true, "");
  }

  /**
   * Each with* call builds a new record, so the already resolved tps goes through
   * MelsarenTps.resolve again.
   */
  public JvlPackageInstallOptions withForce(boolean value) {
    return new JvlPackageInstallOptions(value, developerMode, tps);
  }

  public JvlPackageInstallOptions withDeveloperMode(boolean value) {
    return new JvlPackageInstallOptions(force, value, tps);
  }

  public JvlPackageInstallOptions withTps(String value) {
    return new JvlPackageInstallOptions(force, developerMode, value);
  }
}
