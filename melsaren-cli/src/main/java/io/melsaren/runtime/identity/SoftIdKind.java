package io.melsaren.runtime.identity;

import java.util.Locale;

/**
 * What a SoftID stands for. The code is the stored and printed form.
 */
public enum SoftIdKind {
  USER("user"),
  DEVELOPER("developer"),
  PUBLISHER("publisher"),
  DEVICE("device"),
  APP_SIGNING("app_signing");

  private final String code;

  SoftIdKind(String code) {
    this.code = code;
  }

  public String code() {
    return code;
  }

  /**
   * Case-insensitive; hyphens become underscores, so "app-signing" maps to APP_SIGNING. Null or
   * unknown values throw SoftIdException.
   */
  public static SoftIdKind from(String value) {
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    for (SoftIdKind kind : values()) {
      if (kind.code.equals(normalized)) {
        return kind;
      }
    }
    throw new SoftIdException("Unknown SoftID kind: " + value + " (use user, developer, publisher, device or app-signing)");
  }
}
