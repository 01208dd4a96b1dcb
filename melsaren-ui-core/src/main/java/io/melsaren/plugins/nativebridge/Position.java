package io.melsaren.plugins.nativebridge;

/**
 * Result of gps.currentPosition: degrees, accuracy in metres, and the fix time in epoch
 * milliseconds.
 */
public record Position(double latitude, double longitude, double accuracy, long timestamp) {
}
