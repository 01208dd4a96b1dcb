package io.melsaren.runtime.identity;

import java.util.Locale;

/**
 * A SoftID such as ~developer. The handle is the lower-case part after the "~": a letter, then 1
 * to 63 letters, digits, "_", "." or "-" (the rule system-app publishers follow).
 */
public record SoftId(String handle) {
  private static final String PATTERN = "~[a-z][a-z0-9_.-]{1,63}";

  /**
   * Trims and lowercases the value; anything that does not match the rule throws SoftIdException.
   */
  public static SoftId parse(String value) {
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    if (!normalized.matches(PATTERN)) {
      throw new SoftIdException("SoftID must look like ~developer (a letter, then 1-63 of a-z 0-9 _ . -): " + value);
    }
    return new SoftId(normalized.substring(1));
  }

  /**
   * Never throws.
   */
  public static boolean isValid(String value) {
    return value != null && value.trim().toLowerCase(Locale.ROOT).matches(PATTERN);
  }

  public String normalized() {
    return "~" + handle.toLowerCase(Locale.ROOT);
  }
}
