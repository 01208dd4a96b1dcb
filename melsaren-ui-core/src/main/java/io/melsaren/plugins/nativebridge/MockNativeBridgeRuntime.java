/*
 * Stands in for a real native runtime by answering calls from a table of canned results keyed by
 * full "plugin.action" names, and records every request for later inspection. Watches are kept as
 * registrations that only fire when a caller pushes a value or error through emit or emitError.
 * Capabilities and permission statuses come from preset maps with fixed fallbacks, and the fluent
 * setters can be chained before the runtime is installed on the bridge.
 */
package io.melsaren.plugins.nativebridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MockNativeBridgeRuntime implements NativeBridgeRuntime {
    /**
     * Keyed by the full "plugin.action" string that the bridge passes in, so a key like "get"
     * alone would never match. A key mapped to null is still a registered response.
     */
    private final Map<String, Object> responses = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCapability> capabilities = new ConcurrentHashMap<>();
    private final Map<Permission, PermissionStatus> permissions = new ConcurrentHashMap<>();
    /**
     * Every call is appended, including calls that fail, so calls() shows the exact order of
     * requests as the runtime saw them.
     */
    private final List<NativeRequest> calls = new CopyOnWriteArrayList<>();
    private final List<WatchRegistration> watches = new CopyOnWriteArrayList<>();

    public static MockNativeBridgeRuntime empty() {
        return new MockNativeBridgeRuntime();
    }

    /**
     * Registers a supported capability for each catalog manifest, with platform label "mock",
     * passing the manifest's name, actions and permissions. The position timestamp is read once
     * here, so it stays fixed for the life of this runtime.
     */
    public static MockNativeBridgeRuntime withDefaults() {
        var runtime = new MockNativeBridgeRuntime();
        for (var manifest : NativePluginCatalog.mvp()) {
            runtime.capability(manifest.name(), PluginCapability.supported(
                    manifest.name(),
                    "mock",
                    manifest.actions(),
                    manifest.permissions()));
        }
        runtime.respond("device.info", new DeviceInfo("mock", "Melsaren Mock Device", "1.0", false));
        runtime.respond("gps.currentPosition", new Position(31.9539, 35.9106, 5.0, System.currentTimeMillis()));
        return runtime;
    }

    public MockNativeBridgeRuntime respond(String action, Object result) {
        responses.put(action, result);
        return this;
    }

    public MockNativeBridgeRuntime capability(String plugin, PluginCapability capability) {
        capabilities.put(plugin, capability);
        return this;
    }

    public MockNativeBridgeRuntime permission(Permission permission, PermissionStatus status) {
        permissions.put(permission, status);
        return this;
    }

    public List<NativeRequest> calls() {
        return List.copyOf(calls);
    }

    public List<WatchRegistration> watches() {
        return List.copyOf(watches);
    }

    /**
     * Iterates over a copy of the list, so a handler that closes its own watch or adds a new one
     * changes only later emits. Each response carries the watch's own request id rather than an
     * empty one.
     */
    public void emit(String action, Object value) {
        for (var registration : new ArrayList<>(watches)) {
            if (registration.action().equals(action) && registration.handle().active()) {
                registration.handler().handle(NativeResponse.success(registration.request().requestId(), value));
            }
        }
    }

    /**
     * Same matching as emit, but each live watch on the action receives a failure response that
     * carries the given error.
     */
    public void emitError(String action, NativeError error) {
        for (var registration : new ArrayList<>(watches)) {
            if (registration.action().equals(action) && registration.handle().active()) {
                registration.handler().handle(NativeResponse.failure(registration.request().requestId(), error));
            }
        }
    }

    /**
     * The request is recorded before the lookup, so unknown actions still appear in calls().
     * Results are checked against the expected type: with resultType Void.class, respond(action,
     * null) gives success(null), while any non-null result gives NATIVE_TYPE_MISMATCH.
     */
    @Override
    public <T> NativePromise<T> call(String action, NativeRequest request, Class<T> resultType) {
        Objects.requireNonNull(resultType, "resultType");
        calls.add(request);
        // containsKey, not a null check on get, tells an unregistered action apart from one
        // deliberately registered with null.
        if (!responses.containsKey(action)) {
            return NativePromise.failure(NativeError.of(
                    "NATIVE_UNSUPPORTED_ACTION",
                    "No mock native response registered for " + action,
                    request.plugin(),
                    request.action()));
        }
        Object result = responses.get(action);
        // A null result skips the type check, because null fits any result type.
        if (result == null) {
            return NativePromise.success(null);
        }
        if (resultType != Object.class && !resultType.isInstance(result)) {
            return NativePromise.failure(NativeError.of(
                    "NATIVE_TYPE_MISMATCH",
                    "Native response for " + action + " is " + result.getClass().getName() + ", not " + resultType.getName(),
                    request.plugin(),
                    request.action()));
        }
        return NativePromise.success(resultType.cast(result));
    }

    @Override
    public WatchHandle watch(String action, NativeRequest request, NativeEventHandler handler) {
        Objects.requireNonNull(handler, "handler");
        var registration = new WatchRegistration(action, request, handler);
        // The handle's callback removes exactly this registration from the list. It is attached
        // before the registration is added, so emit never sees a registration whose handle is
        // null.
        var handle = new WatchHandle(() -> watches.remove(registration));
        registration.attach(handle);
        watches.add(registration);
        return handle;
    }

    @Override
    public PluginCapability capability(String plugin) {
        var capability = capabilities.get(plugin);
        if (capability != null) {
            return capability;
        }
        // Unknown plugins get a fresh unsupported capability on each call, and it is not stored.
        return PluginCapability.unsupported(plugin, "mock", "Plugin is not installed in the mock runtime");
    }

    @Override
    public PermissionStatus check(Permission permission) {
        // An unset permission reads as prompt but is not stored, so check never changes state;
        // only request() does.
        return permissions.getOrDefault(permission, PermissionStatus.prompt(permission));
    }

    /**
     * A preset status, including denied or unavailable, is returned unchanged. Only a missing
     * entry turns into granted.
     */
    @Override
    public NativePromise<PermissionStatus> request(Permission permission) {
        // Permissions without a preset status are granted on request and remembered.
        var status = permissions.getOrDefault(permission, PermissionStatus.granted(permission));
        permissions.put(permission, status);
        return NativePromise.success(status);
    }

    /**
     * Links one watch's action, request and handler to the handle that can end it. The handle is
     * set just after construction because its callback needs the registration itself.
     */
    public static final class WatchRegistration {
        private final String action;
        private final NativeRequest request;
        private final NativeEventHandler handler;
        private WatchHandle handle;

        private WatchRegistration(String action, NativeRequest request, NativeEventHandler handler) {
            this.action = action;
            this.request = request;
            this.handler = handler;
        }

        private void attach(WatchHandle nextHandle) {
            this.handle = nextHandle;
        }

        public String action() {
            return action;
        }

        public NativeRequest request() {
            return request;
        }

        public NativeEventHandler handler() {
            return handler;
        }

        public WatchHandle handle() {
            return handle;
        }
    }
}
