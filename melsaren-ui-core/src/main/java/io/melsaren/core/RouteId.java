/*
 * Wraps a non-blank route name; null or blank values are rejected at construction, and toString
 * returns the bare value.
 */
package io.melsaren.core;

import java.util.Objects;

/** Non-blank route identifier. */
public record RouteId(String value) {
  public RouteId {
    Objects.requireNonNull(value, "route id");
    if (value.isBlank()) {
      throw new IllegalArgumentException("route id is required");
    }
  }

  public static RouteId of(String value) {
    return new RouteId(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
