/*
 * Maps a failed request's error to another; returning null keeps it.
 */
package io.melsaren.plugins.nativebridge;

@FunctionalInterface
public interface HttpErrorInterceptor {
    NativeError intercept(NativeError error);
}
