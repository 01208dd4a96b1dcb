package io.melsaren.runtime.packages;

import java.util.List;

public record JvlPackageInfo(
    String appId,
    String name,
    String version,
    String entry,
    String publisher,
    String minRuntime,
    List<String> permissions,
    JvlPackageIcon icon,
    String payloadSha256,
    String signatureAlg,
    String signaturePublisher,
    String signatureKeySha256) {
  /**
   * True only for the exact, case-sensitive algorithm name "JVL-DEV-SHA256".
   */
  public boolean developmentSignature() {
    return "JVL-DEV-SHA256".equals(signatureAlg);
  }
}
