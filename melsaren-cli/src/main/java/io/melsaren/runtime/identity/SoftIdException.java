package io.melsaren.runtime.identity;

/**
 * Unchecked failure for SoftID parsing, ledgers and keys. It is unrelated to
 * IllegalArgumentException so callers can catch both in one multi-catch.
 */
public final class SoftIdException extends RuntimeException {
  public SoftIdException(String message) {
    super(message);
  }

  public SoftIdException(String message, Throwable cause) {
    super(message, cause);
  }
}
