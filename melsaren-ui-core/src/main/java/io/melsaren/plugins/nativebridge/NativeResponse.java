/*
 * Pairs a request id with a result or an error, and the presence of an error alone decides
 * success.
 */
package io.melsaren.plugins.nativebridge;

public record NativeResponse<T>(
        String requestId,
        T result,
        NativeError error
) {
    /**
     * A response with a null result and no error still counts as success.
     */
    public boolean success() {
        return error == null;
    }

    public static <T> NativeResponse<T> success(String requestId, T result) {
        return new NativeResponse<>(requestId, result, null);
    }

    public static <T> NativeResponse<T> failure(String requestId, NativeError error) {
        return new NativeResponse<>(requestId, null, error);
    }
}
