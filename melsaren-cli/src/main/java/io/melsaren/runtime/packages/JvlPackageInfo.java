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
   * True only for the exact, case-sensitive algorithm names "JVL-DEV-SHA256" and
   * "JVL-SOFTID-SHA256": both carry a content hash and no verified signature.
   */
  public boolean developmentSignature() {
    return "JVL-DEV-SHA256".equals(signatureAlg) || "JVL-SOFTID-SHA256".equals(signatureAlg);
  }
}
