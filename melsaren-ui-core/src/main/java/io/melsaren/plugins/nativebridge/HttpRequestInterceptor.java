/*
 * Rewrites an outgoing request; returning null keeps it unchanged.
 */
package io.melsaren.plugins.nativebridge;

@FunctionalInterface
public interface HttpRequestInterceptor {
    HttpRequest intercept(HttpRequest request);
}
