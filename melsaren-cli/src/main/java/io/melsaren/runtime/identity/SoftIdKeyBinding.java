package io.melsaren.runtime.identity;

import java.nio.file.Path;
import java.time.OffsetDateTime;

/**
 * The result of binding a fresh Ed25519 key pair to a SoftID on a device. It carries the public
 * key and the file locations, never the private key material.
 */
public record SoftIdKeyBinding(
    String softId,
    SoftIdKind kind,
    String deviceId,
    String publicKeySha256,
    String publicKeyBase64,
    Path publicKeyPath,
    Path privateKeyPath,
    OffsetDateTime createdAt,
    String createdTps) {

  public SoftIdKeyBinding {
    deviceId = deviceId == null || deviceId.isBlank() ? "local-device" : deviceId.trim();
  }
}
