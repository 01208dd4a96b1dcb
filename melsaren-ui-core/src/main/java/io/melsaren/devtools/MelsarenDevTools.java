/*
 * Static facade over one DevToolsBridge, created at class load with a disabled config. Every
 * method delegates to that shared instance, so enable and disable reconfigure it rather than
 * replace it.
 */
package io.melsaren.devtools;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

public final class MelsarenDevTools {
    private static final DevToolsBridge GLOBAL = DevToolsBridge.create(DevToolsConfig.disabled());

    private MelsarenDevTools() {
    }

    public static DevToolsBridge enable(DevToolsConfig config) {
        // clear runs before configure, and every call returns the same shared bridge.
        GLOBAL.clear();
        GLOBAL.configure(config);
        return GLOBAL;
    }

    public static void disable() {
        // The bridge is closed first and then put back on the disabled config. It stays the same
        // object, so a later enable reuses it.
        GLOBAL.close();
        GLOBAL.configure(DevToolsConfig.disabled());
    }

    public static boolean isEnabled() {
        return GLOBAL.isEnabled();
    }

    public static DevToolsConfig config() {
        return GLOBAL.config();
    }

    public static void addTransport(DevToolsTransport transport) {
        GLOBAL.addTransport(transport);
    }

    /**
     * Starts a WebSocket transport on the given port and registers it
     * as a global transport.
     */
    public static WebSocketDevToolsTransport serveWebSocket(int port, String token)
            throws IOException {
        // start runs before registration, so if it throws IOException the transport is never added
        // to the bridge.
        WebSocketDevToolsTransport transport = new WebSocketDevToolsTransport(port, token);
        transport.start();
        GLOBAL.addTransport(transport);
        return transport;
    }

    public static void removeTransport(DevToolsTransport transport) {
        GLOBAL.removeTransport(transport);
    }

    public static Optional<DevToolsEvent> emit(String type, String source, Object payload) {
        return GLOBAL.emit(type, source, payload);
    }

    public static void flush() {
        GLOBAL.flush();
    }

    public static List<DevToolsEvent> events() {
        return GLOBAL.events();
    }

    public static void clear() {
        GLOBAL.clear();
    }

    public static Path exportDebugReport(Path output) throws IOException {
        return GLOBAL.exportDebugReport(output);
    }
}
