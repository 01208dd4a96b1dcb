/*
 * Wraps a non-blank permission string; "*" is the wildcard that hasPermission treats as granting
 * everything.
 */
package io.melsaren.core;

import java.util.Objects;

/** Named permission; {@link #ALL} grants every permission. */
public record PermissionToken(String value) {
  public static final PermissionToken ALL = new PermissionToken("*");

  /**
   * A null value throws NullPointerException, and a blank one such as " " throws
   * IllegalArgumentException.
   */
  public PermissionToken {
    Objects.requireNonNull(value, "permission token");
    if (value.isBlank()) {
      throw new IllegalArgumentException("permission token is required");
    }
  }

  public static PermissionToken of(String value) {
    return new PermissionToken(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
