/*
 * Exposes launcher actions on the native side: listing installed apps and shortcuts, opening
 * packages, activities, app info and shortcuts, requesting uninstall, and checking or requesting
 * the default launcher role. Each method builds a payload and returns the bridge's promise without
 * waiting. Required names are checked here and throw before any call is made.
 */
package io.melsaren.plugins.nativebridge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Launcher {
    private Launcher() {}

    /**
     * List is raw, so element types are whatever the native side returns.
     */
    public static NativePromise<List> installedApps() {
        return NativeBridge.call("launcher.installedApps", List.class);
    }

    public static NativePromise<Void> openPackage(String packageName) {
        return NativeBridge.call("launcher.openPackage", NativeRequest.payload(Map.of("packageName", requireValue(packageName, "packageName"))), Void.class);
    }

    public static NativePromise<Void> openTarget(String packageName, String activityName, long userSerial) {
        // A null activityName becomes an empty string rather than an error, and userSerial is
        // passed through unchecked.
        var payload = new LinkedHashMap<String, Object>();
        payload.put("packageName", requireValue(packageName, "packageName"));
        payload.put("activityName", activityName == null ? "" : activityName);
        payload.put("userSerial", userSerial);
        return NativeBridge.call("launcher.openTarget", NativeRequest.payload(payload), Void.class);
    }

    public static NativePromise<Void> openAppInfo(String packageName) {
        return NativeBridge.call("launcher.openAppInfo", NativeRequest.payload(Map.of("packageName", requireValue(packageName, "packageName"))), Void.class);
    }

    public static NativePromise<Void> requestUninstall(String packageName) {
        return NativeBridge.call("launcher.requestUninstall", NativeRequest.payload(Map.of("packageName", requireValue(packageName, "packageName"))), Void.class);
    }

    public static NativePromise<Boolean> isInstalled(String packageName) {
        return NativeBridge.call("launcher.isInstalled", NativeRequest.payload(Map.of("packageName", requireValue(packageName, "packageName"))), Boolean.class);
    }

    public static NativePromise<List> appShortcuts(String packageName) {
        return NativeBridge.call("launcher.appShortcuts", NativeRequest.payload(Map.of("packageName", requireValue(packageName, "packageName"))), List.class);
    }

    public static NativePromise<Void> launchShortcut(String packageName, String shortcutId) {
        // Both fields are required; packageName is checked first, so when both are blank the
        // message names packageName.
        var payload = new LinkedHashMap<String, Object>();
        payload.put("packageName", requireValue(packageName, "packageName"));
        payload.put("shortcutId", requireValue(shortcutId, "shortcutId"));
        return NativeBridge.call("launcher.launchShortcut", NativeRequest.payload(payload), Void.class);
    }

    public static NativePromise<Boolean> isDefault() {
        // Calls with no payload use the bridge overload without a request.
        return NativeBridge.call("launcher.isDefault", Boolean.class);
    }

    public static NativePromise<Void> requestRole() {
        return NativeBridge.call("launcher.requestRole", Void.class);
    }

    /**
     * Blank values throw IllegalArgumentException; valid values are passed as given, untrimmed, so
     * " app " is sent with its spaces.
     */
    private static String requireValue(String value, String field) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Launcher " + field + " is required");
        return value;
    }
}
