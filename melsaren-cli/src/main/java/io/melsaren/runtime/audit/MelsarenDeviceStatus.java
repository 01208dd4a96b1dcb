/*
 * Immutable device snapshot whose compact constructor normalises its input. Null or blank strings
 * become fixed fallbacks, and a battery level outside 0 to 100 becomes -1, meaning unknown.
 * unknown() builds a default snapshot through that same constructor.
 */
package io.melsaren.runtime.audit;

public record MelsarenDeviceStatus(
    String platform,
    String model,
    String osVersion,
    boolean physicalDevice,
    int batteryLevel,
    boolean charging,
    boolean batterySaver,
    String network
) {
    public MelsarenDeviceStatus {
        platform = normalize(platform, "melsaren");
        model = normalize(model, "unknown");
        osVersion = normalize(osVersion, "unknown");
        // 0 and 100 are kept as they are, while 150 or -5 both become -1.
        batteryLevel = batteryLevel >= 0 && batteryLevel <= 100 ? batteryLevel : -1;
        network = normalize(network, "unknown");
    }

    public static MelsarenDeviceStatus unknown() {
        // osVersion is filled from the JVM's os.version property.
        return new MelsarenDeviceStatus("melsaren", "unknown", System.getProperty("os.version", "unknown"), false, -1, false, false, "unknown");
    }

    private static String normalize(String value, String fallback) {
        // Values are trimmed, so " abc " is stored as "abc" and an all-space string falls back.
        String normalized = value == null ? "" : value.trim();
        return normalized.isBlank() ? fallback : normalized;
    }
}
