/*
 * Wraps a CompletableFuture of NativeResponse and offers both blocking accessors and callback
 * registration. A failure can arrive in two ways: as a response with an error, or as exceptional
 * completion of the future, which asyncError turns into a NATIVE_ASYNC_ERROR. The callback methods
 * return this, so chained calls all attach to the same future and do not run one after another.
 * Only map creates a new promise.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;

public final class NativePromise<T> {
    private final CompletableFuture<NativeResponse<T>> future;

    private NativePromise(CompletableFuture<NativeResponse<T>> future) {
        this.future = Objects.requireNonNull(future, "future");
    }

    public static <T> NativePromise<T> success(T value) {
        // Already complete, with an empty request id, so callbacks added later run at once on the
        // caller's thread.
        return new NativePromise<>(CompletableFuture.completedFuture(NativeResponse.success("", value)));
    }

    public static <T> NativePromise<T> failure(NativeError error) {
        return new NativePromise<>(CompletableFuture.completedFuture(NativeResponse.failure("", Objects.requireNonNull(error, "error"))));
    }

    public static <T> NativePromise<T> fromFuture(CompletableFuture<NativeResponse<T>> future) {
        return new NativePromise<>(future);
    }

    public CompletableFuture<NativeResponse<T>> future() {
        return future;
    }

    public boolean isDone() {
        return future.isDone();
    }

    /**
     * This and the other accessors below block until the future finishes, so calling them on a
     * pending promise waits.
     */
    public boolean success() {
        return response().success();
    }

    public T value() {
        return response().result();
    }

    public NativeError error() {
        return response().error();
    }

    /**
     * Throws IllegalStateException with text like "NATIVE_TYPE_MISMATCH: Native response for ..."
     * when the response has an error. Otherwise it returns the result, which may be null.
     */
    public T getOrThrow() {
        NativeResponse<T> response = response();
        if (response.error() != null) {
            throw new IllegalStateException(response.error().code() + ": " + response.error().message());
        }
        return response.result();
    }

    public NativePromise<T> onSuccess(Consumer<T> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // Exceptional completion skips the consumer completely; only catchError sees thrown
        // failures.
        future.thenAccept(response -> {
            if (response.success()) {
                consumer.accept(response.result());
            }
        });
        return this;
    }

    public NativePromise<T> then(Consumer<T> consumer) {
        return onSuccess(consumer);
    }

    public NativePromise<T> catchError(Consumer<NativeError> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // handle covers both paths: a thrown failure is converted, and a normal response passes
        // along its error if it has one. A successful response yields a null error and the
        // consumer is not called.
        future.handle((response, thrown) -> {
            NativeError error = thrown == null ? response.error() : asyncError(thrown);
            if (error != null) {
                consumer.accept(error);
            }
            return null;
        });
        return this;
    }

    public NativePromise<T> finallyDo(Runnable runnable) {
        Objects.requireNonNull(runnable, "runnable");
        future.whenComplete((response, thrown) -> runnable.run());
        return this;
    }

    /**
     * Failures pass through with their request id kept. If the mapper throws a RuntimeException,
     * the new promise fails with NATIVE_CALLBACK_ERROR instead of completing exceptionally.
     */
    public <R> NativePromise<R> map(Function<T, R> mapper) {
        Objects.requireNonNull(mapper, "mapper");
        var mapped = future.handle((response, thrown) -> {
            if (thrown != null) {
                return NativeResponse.<R>failure("", asyncError(thrown));
            }
            if (!response.success()) {
                return NativeResponse.<R>failure(response.requestId(), response.error());
            }
            try {
                return NativeResponse.success(response.requestId(), mapper.apply(response.result()));
            } catch (RuntimeException e) {
                return NativeResponse.<R>failure(response.requestId(), NativeError.of(
                        "NATIVE_CALLBACK_ERROR",
                        e.getMessage(),
                        response.error() == null ? "" : response.error().plugin(),
                        response.error() == null ? "" : response.error().action()));
            }
        });
        return NativePromise.fromFuture(mapped);
    }

    private NativeResponse<T> response() {
        try {
            // join wraps failures in CompletionException. Catching it turns them into a failed
            // response, so success() reads false instead of throwing.
            return future.join();
        } catch (CompletionException e) {
            return NativeResponse.failure("", asyncError(e));
        }
    }

    private static NativeError asyncError(Throwable thrown) {
        // Unwraps one layer of CompletionException. If the cause has no message, its class name is
        // used, so a bare IOException gives the message "java.io.IOException".
        Throwable unwrapped = thrown instanceof CompletionException && thrown.getCause() != null ? thrown.getCause() : thrown;
        return NativeError.of(
                "NATIVE_ASYNC_ERROR",
                unwrapped.getMessage() == null ? unwrapped.getClass().getName() : unwrapped.getMessage(),
                "",
                "");
    }
}
