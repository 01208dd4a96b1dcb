package io.melsaren.plugins.nativebridge;

/**
 * Result of device.info. virtual is true on an emulator or simulator.
 */
public record DeviceInfo(String platform, String model, String osVersion, boolean virtual) {
}
