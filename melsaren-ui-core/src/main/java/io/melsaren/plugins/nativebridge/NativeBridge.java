/*
 * Gives one process-wide static entry point that checks "plugin.action" strings, stamps the split
 * plugin and action onto the request, and passes the work on to whichever runtime is installed.
 * Until install is called, an empty mock answers, so every call fails with
 * NATIVE_UNSUPPORTED_ACTION and every plugin reads as unsupported.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Objects;

public final class NativeBridge {
    /**
     * A single shared instance: reset() puts back this same object, so calls and watches recorded
     * on it while it was active are kept.
     */
    private static final NativeBridgeRuntime DEFAULT_RUNTIME = MockNativeBridgeRuntime.empty();
    /**
     * Volatile so that a runtime installed on one thread is seen by calls made on other threads.
     */
    private static volatile NativeBridgeRuntime runtime = DEFAULT_RUNTIME;

    private NativeBridge() {
    }

    public static void install(NativeBridgeRuntime nextRuntime) {
        runtime = Objects.requireNonNull(nextRuntime, "nextRuntime");
    }

    public static void reset() {
        runtime = DEFAULT_RUNTIME;
    }

    public static NativeBridgeRuntime runtime() {
        return runtime;
    }

    public static <T> NativePromise<T> call(String action, Class<T> resultType) {
        return call(action, NativeRequest.empty(), resultType);
    }

    /**
     * The full action is rebuilt from the split parts, which gives back the same string the caller
     * passed in.
     */
    public static <T> NativePromise<T> call(String action, NativeRequest request, Class<T> resultType) {
        var target = target(action);
        return runtime.call(target.fullAction(), enrich(request, target), resultType);
    }

    public static WatchHandle watch(String action, NativeEventHandler handler) {
        return watch(action, NativeRequest.empty(), handler);
    }

    public static WatchHandle watch(String action, NativeRequest request, NativeEventHandler handler) {
        var target = target(action);
        return runtime.watch(target.fullAction(), enrich(request, target), handler);
    }

    public static PluginCapability capability(String plugin) {
        return runtime.capability(plugin);
    }

    public static PermissionStatus check(Permission permission) {
        return runtime.check(permission);
    }

    public static NativePromise<PermissionStatus> request(Permission permission) {
        return runtime.request(permission);
    }

    private static NativeRequest enrich(NativeRequest request, Target target) {
        // A null request is replaced by an empty one, which gets a fresh random request id. The
        // target then overwrites any plugin or action the caller had set.
        var base = request == null ? NativeRequest.empty() : request;
        return base.withTarget(target.plugin(), target.action());
    }

    /**
     * Splits at the first dot: "gps.currentPosition" becomes plugin "gps" and action
     * "currentPosition", and "a.b.c" becomes "a" and "b.c". Inputs such as "nodot" (index -1),
     * ".x" (index 0) and "x." (dot at the end) are all rejected.
     */
    private static Target target(String fullAction) {
        if (fullAction == null || fullAction.isBlank()) {
            throw new IllegalArgumentException("Native bridge action is required");
        }
        int dot = fullAction.indexOf('.');
        if (dot <= 0 || dot == fullAction.length() - 1) {
            throw new IllegalArgumentException("Native bridge action must be formatted as plugin.action");
        }
        return new Target(fullAction.substring(0, dot), fullAction.substring(dot + 1));
    }

    private record Target(String plugin, String action) {
        String fullAction() {
            return plugin + "." + action;
        }
    }
}
