/*
 * Unchecked exception for invalid or unknown permission names, so it can be thrown from record
 * constructors.
 */
package io.melsaren.runtime.permissions;

public final class MelsarenPermissionException extends RuntimeException {
  public MelsarenPermissionException(String message) {
    super(message);
  }

  public MelsarenPermissionException(String message, Throwable cause) {
    super(message, cause);
  }
}
