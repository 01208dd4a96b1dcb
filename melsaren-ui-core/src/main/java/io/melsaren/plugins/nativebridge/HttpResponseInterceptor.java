/*
 * Rewrites a successful response; null keeps it, and a throw fails the request.
 */
package io.melsaren.plugins.nativebridge;

@FunctionalInterface
public interface HttpResponseInterceptor {
    HttpResponse intercept(HttpResponse response);
}
