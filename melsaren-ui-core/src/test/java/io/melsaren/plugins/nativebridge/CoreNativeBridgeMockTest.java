/*
 * Tests the native bridge with MockNativeBridgeRuntime installed as its runtime. Calls to catalog
 * plugins get canned answers, capabilities follow NativePluginCatalog, an unsupported plugin
 * yields an error code, and a cancelled watch stops receiving events. The catalog test checks
 * lookup by plugin id and by full action names. The installed runtime is static, so it is reset
 * after each test.
 */
package io.melsaren.plugins.nativebridge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreNativeBridgeMockTest {

    @AfterEach
    void resetBridge() {
        NativeBridge.reset();
    }

    @Test
    void mockRuntimeAnswersCallsOfTheCatalogPlugins() {
        // respond replaces the default answer for http.request with a 200 response whose body is
        // pong.
        MockNativeBridgeRuntime mock = MockNativeBridgeRuntime.withDefaults()
                .respond("http.request", new HttpResponse(200, Map.of("Content-Type", "text/plain"), "pong"));
        NativeBridge.install(mock);

        assertEquals("mock", NativeBridge.call("device.info", DeviceInfo.class).getOrThrow().platform());
        assertEquals(31.9539, NativeBridge.call("gps.currentPosition", Position.class).getOrThrow().latitude());
        assertEquals("pong", Http.get("https://example.org/ping").getOrThrow().body());
        // calls() lists calls in order; index 1 is the gps.currentPosition call, which came after
        // device.info.
        assertEquals("gps", mock.calls().get(1).plugin());

        PluginCapability gps = NativeBridge.capability("gps");
        assertTrue(gps.supported());
        assertEquals(NativePluginCatalog.find("gps").orElseThrow().actions(), gps.actions());
        assertTrue(gps.permissions().contains(Permission.LOCATION));
        for (String name : List.of("device", "gps", "http", "camera", "qr-scanner")) {
            assertTrue(NativeBridge.capability(name).supported(), name);
        }
        assertFalse(NativeBridge.capability("nfc").supported());
        // The failure comes back in the result's error with this code, not as an exception.
        assertEquals("NATIVE_UNSUPPORTED_ACTION", Nfc.scan().error().code());

        List<NetworkStatus> statuses = new ArrayList<>();
        WatchHandle handle = Network.watch(statuses::add);
        // Only the emit before cancel reaches the handler, so one status is recorded and it
        // reports wifi.
        mock.emit("network.watch", Map.of("online", true, "type", "wifi"));
        handle.cancel();
        mock.emit("network.watch", Map.of("online", false));
        assertFalse(handle.active());
        assertEquals(1, statuses.size());
        assertTrue(statuses.get(0).wifi());
    }

    @Test
    void catalogFindsPluginsByNameWithFullActionNamesAndSkeletonFiles() {
        NativePluginManifest scanner = NativePluginCatalog.find("qr-scanner").orElseThrow();
        assertTrue(scanner.actions().contains("qr-scanner.scan"));
        assertEquals(List.of("android/src/main/java/QrScannerPlugin.kt"), scanner.platformFiles().get("android"));
        assertTrue(NativePluginCatalog.find("QR Scanner").isEmpty());
        assertTrue(NativePluginCatalog.all().containsAll(NativePluginCatalog.mvp()));
        // Each action name starts with its plugin id before the first dot, which gives the plugin
        // to look up.
        for (String action : List.of("launcher.requestRole", "local-storage.keys", "media-session.watchControls")) {
            String plugin = action.substring(0, action.indexOf('.'));
            assertTrue(NativePluginCatalog.find(plugin).orElseThrow().actions().contains(action), action);
        }
    }
}
