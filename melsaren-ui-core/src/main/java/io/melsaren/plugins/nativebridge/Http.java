/*
 * Sends HTTP requests over the native bridge, wrapped by three global interceptor chains. Each
 * request passes the request chain in registration order before being sent as "http.request". A
 * successful reply then passes the response chain, and a failed reply passes the error chain.
 * Interceptor exceptions never escape to the caller: they become failed promises or
 * HTTP_INTERCEPTOR_ERROR errors tagged with the failing stage. Registering an interceptor returns
 * a handle whose removal takes it out of its chain.
 */
package io.melsaren.plugins.nativebridge;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Http {
    /**
     * Copy-on-write lists let a chain be iterated while other threads add or remove interceptors;
     * each loop works on a snapshot.
     */
    private static final CopyOnWriteArrayList<HttpRequestInterceptor> REQUEST_INTERCEPTORS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<HttpResponseInterceptor> RESPONSE_INTERCEPTORS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<HttpErrorInterceptor> ERROR_INTERCEPTORS = new CopyOnWriteArrayList<>();

    private Http() {}

    public static HttpInterceptorHandle interceptRequest(HttpRequestInterceptor interceptor) {
        if (interceptor == null) throw new IllegalArgumentException("HTTP request interceptor is required");
        REQUEST_INTERCEPTORS.add(interceptor);
        // Registering the same instance twice adds two entries, and each handle removes one
        // occurrence.
        return new HttpInterceptorHandle(() -> REQUEST_INTERCEPTORS.remove(interceptor));
    }

    public static HttpInterceptorHandle interceptResponse(HttpResponseInterceptor interceptor) {
        if (interceptor == null) throw new IllegalArgumentException("HTTP response interceptor is required");
        RESPONSE_INTERCEPTORS.add(interceptor);
        return new HttpInterceptorHandle(() -> RESPONSE_INTERCEPTORS.remove(interceptor));
    }

    public static HttpInterceptorHandle interceptError(HttpErrorInterceptor interceptor) {
        if (interceptor == null) throw new IllegalArgumentException("HTTP error interceptor is required");
        ERROR_INTERCEPTORS.add(interceptor);
        return new HttpInterceptorHandle(() -> ERROR_INTERCEPTORS.remove(interceptor));
    }

    /**
     * Handles issued earlier still report active afterward, and removing them finds nothing left
     * to drop.
     */
    public static void clearInterceptors() {
        REQUEST_INTERCEPTORS.clear();
        RESPONSE_INTERCEPTORS.clear();
        ERROR_INTERCEPTORS.clear();
    }

    public static NativePromise<HttpResponse> request(HttpRequest request) {
        if (request == null) throw new IllegalArgumentException("HTTP request is required");
        final HttpRequest intercepted;
        try {
            // A throwing request interceptor yields a failed promise without any native call, and
            // the error chain does not see it.
            intercepted = applyRequestInterceptors(request);
        } catch (RuntimeException e) {
            return NativePromise.failure(interceptorError(e, "request"));
        }
        var promise = NativeBridge.call(
                "http.request",
                intercepted.toNativeRequest(),
                HttpResponse.class
        );
        CompletableFuture<NativeResponse<HttpResponse>> future = promise.future().handle((response, thrown) -> {
            if (thrown != null) {
                // A thrown failure carries no response, so no request id is available and an empty
                // one is used.
                return NativeResponse.failure("", applyErrorInterceptors(asyncError(thrown)));
            }
            if (!response.success()) return NativeResponse.failure(response.requestId(), applyErrorInterceptors(response.error()));
            try {
                // Response interceptors run only on success; if one throws, the failure goes
                // through the error chain tagged "response".
                return NativeResponse.success(response.requestId(), applyResponseInterceptors(response.result()));
            } catch (RuntimeException e) {
                return NativeResponse.failure(response.requestId(), applyErrorInterceptors(interceptorError(e, "response")));
            }
        });
        return NativePromise.fromFuture(future);
    }

    public static NativePromise<HttpResponse> get(String url) {
        return request(HttpRequest.get(url));
    }

    public static NativePromise<HttpResponse> delete(String url) {
        return request(HttpRequest.delete(url));
    }

    public static NativePromise<HttpResponse> post(String url, String body) {
        return request(HttpRequest.post(url, body));
    }

    public static NativePromise<HttpResponse> put(String url, String body) {
        return request(HttpRequest.put(url, body));
    }

    public static NativePromise<HttpResponse> patch(String url, String body) {
        return request(HttpRequest.patch(url, body));
    }

    private static HttpRequest applyRequestInterceptors(HttpRequest request) {
        HttpRequest current = request;
        // Each interceptor receives the previous result; a null return keeps the current request,
        // so an interceptor can inspect without rewriting.
        for (HttpRequestInterceptor interceptor : REQUEST_INTERCEPTORS) {
            HttpRequest next = interceptor.intercept(current);
            if (next != null) current = next;
        }
        return current;
    }

    private static HttpResponse applyResponseInterceptors(HttpResponse response) {
        HttpResponse current = response;
        for (HttpResponseInterceptor interceptor : RESPONSE_INTERCEPTORS) {
            HttpResponse next = interceptor.intercept(current);
            if (next != null) current = next;
        }
        return current;
    }

    private static NativeError applyErrorInterceptors(NativeError error) {
        NativeError current = error;
        // Example: with chain A, B, C where B throws, C receives the HTTP_INTERCEPTOR_ERROR built
        // from B's exception instead of A's output.
        for (HttpErrorInterceptor interceptor : ERROR_INTERCEPTORS) {
            try {
                NativeError next = interceptor.intercept(current);
                if (next != null) current = next;
            } catch (RuntimeException e) {
                // A failing error interceptor replaces the error instead of breaking the chain
                current = interceptorError(e, "error");
            }
        }
        return current;
    }

    private static NativeError asyncError(Throwable thrown) {
        // CompletableFuture stages often wrap the real failure in CompletionException; its cause
        // holds the meaningful message.
        Throwable unwrapped = thrown instanceof CompletionException
                && thrown.getCause() != null
                ? thrown.getCause()
                : thrown;
        // A message-less exception falls back to its class name, so the error text is never null.
        return NativeError.of(
                "HTTP_ASYNC_ERROR",
                unwrapped.getMessage() == null ? unwrapped.getClass().getName() : unwrapped.getMessage(),
                "http",
                "request"
        );
    }

    private static NativeError interceptorError(RuntimeException e, String stage) {
        return NativeError.of(
                "HTTP_INTERCEPTOR_ERROR",
                e.getMessage() == null ? e.getClass().getName() : e.getMessage(),
                "http",
                stage
        );
    }
}
