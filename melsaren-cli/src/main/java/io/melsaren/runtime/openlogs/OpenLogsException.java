/*
 * Unchecked exception for OpenLog read and write failures, with an optional cause.
 */
package io.melsaren.runtime.openlogs;

public final class OpenLogsException extends RuntimeException {
  public OpenLogsException(String message) {
    super(message);
  }

  public OpenLogsException(String message, Throwable cause) {
    super(message, cause);
  }
}
