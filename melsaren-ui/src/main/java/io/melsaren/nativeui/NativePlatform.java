/*
 * Target platforms, each with a lowercase id, a display name and a default file extension. parse
 * maps user text back to a constant, first by matching the id and then by a small alias set.
 */
package io.melsaren.nativeui;

import java.util.Locale;

/**
 * Plattformen, für die Melsaren Native-Artefakte erzeugt oder beschreibt.
 */
public enum NativePlatform {
    ANDROID("android", "Android", ".xml"),
    IOS("ios", "iOS", ".swift"),
    DESKTOP("desktop", "Desktop", ".java"),
    UBUNTU_TOUCH("ubuntu-touch", "Ubuntu Touch", ".qml"),
    WINDOWS_MOBILE("windows-mobile", "Windows Mobile", ".xaml");

    private final String id;
    private final String displayName;
    private final String defaultExtension;

    NativePlatform(String id, String displayName, String defaultExtension) {
        this.id = id;
        this.displayName = displayName;
        this.defaultExtension = defaultExtension;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String defaultExtension() {
        return defaultExtension;
    }

    public static NativePlatform parse(String value) {
        // Normalizing makes matching case-insensitive and treats underscores as hyphens; for
        // example, " Ubuntu_Touch " becomes "ubuntu-touch" and matches UBUNTU_TOUCH.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        for (NativePlatform platform : values()) {
            if (platform.id.equals(normalized)) {
                return platform;
            }
        }
        // The aliases are checked only after no id matched. Null or blank input becomes an empty
        // string, matches nothing and throws, and the message carries the raw value.
        if ("windows".equals(normalized) || "winui".equals(normalized)) {
            return WINDOWS_MOBILE;
        }
        throw new IllegalArgumentException("Unknown native platform: " + value);
    }
}
