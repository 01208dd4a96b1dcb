package io.melsaren.runtime.tickauth;

/**
 * Unchecked failure for issuing, verifying and revoking TickAuth grants, including wrapped I/O
 * and SoftID errors. It is unrelated to the other runtime exceptions so callers can multi-catch.
 */
public final class TickAuthException extends RuntimeException {
    public TickAuthException(String message) {
        super(message);
    }

    public TickAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
