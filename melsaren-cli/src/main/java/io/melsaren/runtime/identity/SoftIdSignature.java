package io.melsaren.runtime.identity;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Map;

/**
 * A detached SoftID signature. It names the signer and kind, and keeps the SHA-256 of the signed
 * payload and of the signer's public key next to the Base64 signature bytes, so a verifier can
 * tell a changed payload or a rebound key apart before checking the signature itself.
 */
public record SoftIdSignature(
    String softId,
    SoftIdKind kind,
    String algorithm,
    String publicKeySha256,
    String payloadSha256,
    String signatureBase64,
    OffsetDateTime createdAt,
    String createdTps) {

  public SoftIdSignature {
    softId = SoftIdJson.clean(softId);
    kind = kind == null ? SoftIdKind.USER : kind;
    algorithm = SoftIdJson.clean(algorithm);
    publicKeySha256 = SoftIdJson.clean(publicKeySha256);
    payloadSha256 = SoftIdJson.clean(payloadSha256);
    signatureBase64 = SoftIdJson.clean(signatureBase64);
    createdTps = SoftIdJson.clean(createdTps);
  }

  /** One compact JSON line, the form sign prints and verify reads back. */
  public String toJson() {
    return SoftIdJson.object(
        "softId", softId,
        "kind", kind.code(),
        "algorithm", algorithm,
        "publicKeySha256", publicKeySha256,
        "payloadSha256", payloadSha256,
        "signatureBase64", signatureBase64,
        "createdAt", SoftIdJson.time(createdAt),
        "createdTps", createdTps);
  }

  /**
   * Reads what toJson wrote. Bad JSON, an invalid SoftID or kind, another algorithm than Ed25519,
   * a missing hash or signature, or a bad time throw SoftIdException.
   */
  public static SoftIdSignature fromJson(String json) {
    Map<String, Object> fields;
    try {
      fields = SoftIdJson.fields(json);
    } catch (IllegalArgumentException e) {
      throw new SoftIdException("SoftID signature is not valid JSON: " + e.getMessage(), e);
    }
    String algorithm = SoftIdJson.text(fields, "algorithm");
    if (!"Ed25519".equals(algorithm)) {
      throw new SoftIdException("Unsupported SoftID signature algorithm: " + algorithm);
    }
    for (String key : new String[] {"publicKeySha256", "payloadSha256", "signatureBase64"}) {
      if (SoftIdJson.text(fields, key).isBlank()) {
        throw new SoftIdException("SoftID signature is missing " + key + ".");
      }
    }
    OffsetDateTime createdAt;
    try {
      createdAt = SoftIdJson.time(SoftIdJson.text(fields, "createdAt"));
    } catch (DateTimeParseException e) {
      throw new SoftIdException("SoftID signature has an invalid createdAt: " + e.getMessage(), e);
    }
    return new SoftIdSignature(
        SoftId.parse(SoftIdJson.text(fields, "softId")).normalized(),
        SoftIdKind.from(SoftIdJson.text(fields, "kind")),
        algorithm,
        SoftIdJson.text(fields, "publicKeySha256"),
        SoftIdJson.text(fields, "payloadSha256"),
        SoftIdJson.text(fields, "signatureBase64"),
        createdAt,
        SoftIdJson.text(fields, "createdTps"));
  }
}
