package io.melsaren.runtime.whisper;

/**
 * Unchecked failure for every Whisper operation, including wrapped I/O and crypto errors. It is
 * deliberately not an IllegalArgumentException, so code that catches those does not swallow it.
 */
public final class WhisperException extends RuntimeException {
    public WhisperException(String message) {
        super(message);
    }

    public WhisperException(String message, Throwable cause) {
        super(message, cause);
    }
}
