/*
 * Unchecked exception carrying a message and, optionally, the underlying cause of a failure.
 */
package io.melsaren.runtime.developer;

public final class DeveloperModeException extends RuntimeException {
    public DeveloperModeException(String message) {
        super(message);
    }

    public DeveloperModeException(String message, Throwable cause) {
        super(message, cause);
    }
}
