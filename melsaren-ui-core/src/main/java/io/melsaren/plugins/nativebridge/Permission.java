/*
 * Lists device permissions, each with a lowercase, hyphenated string id.
 */
package io.melsaren.plugins.nativebridge;

public enum Permission {
    BACKGROUND_LOCATION("background-location"),
    BIOMETRICS("biometrics"),
    BLUETOOTH("bluetooth"),
    CALENDAR("calendar"),
    CALL("call"),
    CALL_LOG("call-log"),
    CAMERA("camera"),
    CLIPBOARD("clipboard"),
    CONTACTS("contacts"),
    FILESYSTEM("filesystem"),
    LAUNCHER("launcher"),
    LOCATION("location"),
    MICROPHONE("microphone"),
    NFC("nfc"),
    NETWORK("network"),
    NOTIFICATION_LISTENER("notification-listener"),
    NOTIFICATIONS("notifications"),
    PHONE("phone"),
    PHOTO_LIBRARY("photo-library"),
    SMS("sms"),
    SYSTEM_SETTINGS("system-settings"),
    VIBRATION("vibration");

    /**
     * Differs from name(): PHOTO_LIBRARY has id "photo-library", so valueOf cannot parse these
     * ids.
     */
    private final String id;

    Permission(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
