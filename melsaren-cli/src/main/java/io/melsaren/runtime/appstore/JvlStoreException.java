/*
 * Unchecked exception for store errors, built from a message alone or from a message and its
 * cause.
 */
package io.melsaren.runtime.appstore;

public final class JvlStoreException extends RuntimeException {
    public JvlStoreException(String message) {
        super(message);
    }

    public JvlStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
