/*
 * Starts an NFC scan through the bridge and returns the raw result map.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Map;

public final class Nfc {
    private Nfc() {
    }

    public static NativePromise<Map> scan() {
        return NativeBridge.call("nfc.scan", Map.class);
    }
}
