/*
 * Record pairing a capability name with the Java type expected for it; construction rejects null
 * or blank names and null types.
 */
package io.melsaren.core;

import java.util.Objects;

/** Typed identity for a capability. */
public record CapabilityToken<T>(String value, Class<T> type) {
  public CapabilityToken {
    Objects.requireNonNull(value, "capability token");
    if (value.isBlank()) {
      throw new IllegalArgumentException("capability token is required");
    }
    type = Objects.requireNonNull(type, "capability type");
  }

  /**
   * Untyped form that uses Object.class as the type.
   */
  public static CapabilityToken<Object> of(String value) {
    return new CapabilityToken<>(value, Object.class);
  }

  public static <T> CapabilityToken<T> of(String value, Class<T> type) {
    return new CapabilityToken<>(value, type);
  }

  /**
   * Returns only the name, so two tokens with different types print the same.
   */
  @Override
  public String toString() {
    return value;
  }
}
