package io.melsaren.plugins.nativebridge;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The native plugins Melsaren knows. Actions are full "plugin.action" names, the form the bridge
 * calls and the plugin skeleton manifest uses; platform files follow the layout of the skeleton
 * that "melsaren plugin create" writes.
 */
public final class NativePluginCatalog {
    private static final Set<String> ALL_PLATFORMS = Set.of("android", "ios", "windows", "ubuntu-touch");

    private static final List<NativePluginManifest> ALL = List.of(
            plugin("camera", "Camera", "Capture photos with the device camera.",
                    ALL_PLATFORMS, Set.of("capturePhoto"), Set.of(Permission.CAMERA), true),
            plugin("device", "Device", "Platform, model and OS version of the device.",
                    ALL_PLATFORMS, Set.of("info"), Set.of(), false),
            plugin("gps", "GPS", "Current position from the device location service.",
                    ALL_PLATFORMS, Set.of("currentPosition"), Set.of(Permission.LOCATION), true),
            plugin("haptics", "Haptics", "Impact and notification vibrations.",
                    ALL_PLATFORMS, Set.of("impact", "notify"), Set.of(Permission.VIBRATION), false),
            plugin("http", "HTTP", "HTTP requests made by the native side, with certificate pins.",
                    ALL_PLATFORMS, Set.of("request"), Set.of(Permission.NETWORK), false),
            plugin("launcher", "Launcher", "Installed apps, shortcuts and the default launcher role.",
                    Set.of("android"),
                    Set.of("installedApps", "openPackage", "openTarget", "openAppInfo", "requestUninstall",
                            "isInstalled", "appShortcuts", "launchShortcut", "isDefault", "requestRole"),
                    Set.of(Permission.LAUNCHER), true),
            plugin("local-notifications", "Local notifications", "Schedule and cancel local notifications.",
                    ALL_PLATFORMS, Set.of("schedule", "cancel"), Set.of(Permission.NOTIFICATIONS), false),
            plugin("local-storage", "Local storage", "Key-value storage on the device.",
                    ALL_PLATFORMS, Set.of("get", "set", "has", "remove", "clear", "keys"), Set.of(), false),
            plugin("media-notifications", "Media notifications", "Now-playing notification with controls.",
                    ALL_PLATFORMS, Set.of("show", "update", "hide"), Set.of(Permission.NOTIFICATIONS), false),
            plugin("media-session", "Media session", "Playback state and media control events.",
                    ALL_PLATFORMS, Set.of("activate", "update", "deactivate", "watchControls"), Set.of(), false),
            plugin("network", "Network", "Connection status and its changes.",
                    ALL_PLATFORMS, Set.of("status", "watch"), Set.of(Permission.NETWORK), false),
            plugin("nfc", "NFC", "Read NFC tags.",
                    Set.of("android", "ios"), Set.of("scan"), Set.of(Permission.NFC), true),
            plugin("qr-scanner", "QR scanner", "Scan QR codes and barcodes with the camera.",
                    ALL_PLATFORMS, Set.of("scan"), Set.of(Permission.CAMERA), true)
    );

    /** Recommended first set, shown by "plugin doctor" when a project selects none. */
    private static final List<String> MVP = List.of(
            "device", "network", "local-storage", "haptics", "gps", "camera", "qr-scanner", "http");

    private NativePluginCatalog() {
    }

    /** Every known plugin, sorted by name. */
    public static List<NativePluginManifest> all() {
        return ALL;
    }

    public static List<NativePluginManifest> mvp() {
        return MVP.stream().map(name -> find(name).orElseThrow()).toList();
    }

    /** Looks a plugin up by its exact name, e.g. "qr-scanner". */
    public static Optional<NativePluginManifest> find(String name) {
        return ALL.stream().filter(plugin -> plugin.name().equals(name)).findFirst();
    }

    private static NativePluginManifest plugin(
            String name,
            String displayName,
            String description,
            Set<String> platforms,
            Set<String> actions,
            Set<Permission> permissions,
            boolean privacySensitive
    ) {
        Set<String> fullActions = new LinkedHashSet<>();
        for (String action : actions) {
            fullActions.add(name + "." + action);
        }
        return new NativePluginManifest(name, displayName, "0.1.0", description, platforms, fullActions,
                permissions, platformFiles(name, platforms), privacySensitive);
    }

    /** "qr-scanner" on android gives android/src/main/java/QrScannerPlugin.kt. */
    private static Map<String, List<String>> platformFiles(String name, Set<String> platforms) {
        StringBuilder pascal = new StringBuilder();
        for (String part : name.split("-")) {
            pascal.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        String className = pascal + "Plugin";
        Map<String, List<String>> files = new LinkedHashMap<>();
        if (platforms.contains("android")) files.put("android", List.of("android/src/main/java/" + className + ".kt"));
        if (platforms.contains("ios")) files.put("ios", List.of("ios/Sources/" + className + ".swift"));
        if (platforms.contains("windows")) files.put("windows", List.of("windows/" + className + ".cs"));
        if (platforms.contains("ubuntu-touch")) files.put("ubuntu-touch", List.of("ubuntu-touch/" + name + "-plugin.cpp"));
        return files;
    }
}
