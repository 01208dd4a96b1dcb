/*
 * Unchecked exception whose code becomes the error code of the AXIS response. A null or blank code
 * is stored as axis.error, and any other code is trimmed, so code() never returns blank.
 */
package io.melsaren.runtime.axis;

/**
 * Runtime exception carrying a stable AXIS error code.
 */
public final class AxisRuntimeException extends RuntimeException {
    private final String code;

    public AxisRuntimeException(String code, String message) {
        super(message);
        this.code = code == null || code.isBlank() ? "axis.error" : code.trim();
    }

    public AxisRuntimeException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code == null || code.isBlank() ? "axis.error" : code.trim();
    }

    public String code() {
        return code;
    }
}
