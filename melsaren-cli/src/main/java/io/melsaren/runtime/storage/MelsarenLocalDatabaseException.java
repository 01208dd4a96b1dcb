/*
 * Unchecked storage error whose code becomes the error code of the bridge's error response. A null
 * or blank code is replaced by storage.local.error, so code() never returns null or blank.
 */
package io.melsaren.runtime.storage;

/** Local database exception carrying a stable error code. */
public final class MelsarenLocalDatabaseException extends RuntimeException {
    private final String code;

    public MelsarenLocalDatabaseException(String code, String message) {
        super(message);
        this.code = code == null || code.isBlank() ? "storage.local.error" : code;
    }

    public MelsarenLocalDatabaseException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code == null || code.isBlank() ? "storage.local.error" : code;
    }

    public String code() {
        return code;
    }
}
