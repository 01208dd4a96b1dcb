/*
 * Unchecked exception for invalid or unreadable packages, with an optional cause.
 */
package io.melsaren.runtime.packages;

public final class JvlPackageException extends RuntimeException {
  public JvlPackageException(String message) {
    super(message);
  }

  public JvlPackageException(String message, Throwable cause) {
    super(message, cause);
  }
}
