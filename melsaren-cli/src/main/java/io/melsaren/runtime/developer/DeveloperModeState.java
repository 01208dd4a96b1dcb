package io.melsaren.runtime.developer;

import io.melsaren.runtime.json.Json;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Developer Mode state kept in developer-mode.json: the TickAuth grant that enabled it, the
 * WebView debugging flag, and the device and permission simulations. permissionSimulations maps
 * "appId:permission" to granted or denied. Every with* method returns a changed copy.
 */
public record DeveloperModeState(
        boolean enabled,
        String grantId,
        String subject,
        String appId,
        String expiresAt,
        boolean webViewDebugging,
        boolean offlineMode,
        boolean lowBattery,
        boolean noGps,
        Map<String, String> permissionSimulations,
        String note) {
    private static final String APP_ID_PATTERN = "[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+";
    private static final String PERMISSION_PATTERN = "[a-z][a-z0-9_-]*(\\.[a-z][a-z0-9_-]*)*";

    public DeveloperModeState {
        grantId = clean(grantId);
        subject = clean(subject);
        appId = clean(appId);
        expiresAt = clean(expiresAt);
        permissionSimulations = permissionSimulations == null
                ? Map.of()
                : Collections.unmodifiableMap(new LinkedHashMap<>(permissionSimulations));
        note = clean(note);
    }

    public static DeveloperModeState disabled() {
        return new DeveloperModeState(false, "", "", "", "", false, false, false, false, Map.of(), "");
    }

    /** Enabled and expiresAt is an ISO offset time after now; anything unparsable is inactive. */
    public boolean activeAt(OffsetDateTime now) {
        if (!enabled || expiresAt.isBlank()) {
            return false;
        }
        try {
            return now.isBefore(OffsetDateTime.parse(expiresAt, DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public DeveloperModeState withEnabled(boolean value) {
        return new DeveloperModeState(value, grantId, subject, appId, expiresAt, webViewDebugging,
                offlineMode, lowBattery, noGps, permissionSimulations, note);
    }

    public DeveloperModeState withWebViewDebugging(boolean value) {
        return new DeveloperModeState(enabled, grantId, subject, appId, expiresAt, value,
                offlineMode, lowBattery, noGps, permissionSimulations, note);
    }

    /** simulation is offline, low-battery or no-gps (see normalizeSimulation). */
    public DeveloperModeState withSimulation(String simulation, boolean value) {
        String normalized = normalizeSimulation(simulation);
        return new DeveloperModeState(enabled, grantId, subject, appId, expiresAt, webViewDebugging,
                normalized.equals("offline") ? value : offlineMode,
                normalized.equals("low-battery") ? value : lowBattery,
                normalized.equals("no-gps") ? value : noGps,
                permissionSimulations, note);
    }

    /** The outcome default removes the simulation for that app and permission. */
    public DeveloperModeState withPermissionSimulation(String appId, String permission, String outcome) {
        String key = normalizeAppId(appId) + ":" + normalizePermission(permission);
        String normalizedOutcome = normalizePermissionOutcome(outcome);
        Map<String, String> simulations = new LinkedHashMap<>(permissionSimulations);
        if (normalizedOutcome.equals("default")) {
            simulations.remove(key);
        } else {
            simulations.put(key, normalizedOutcome);
        }
        return new DeveloperModeState(enabled, grantId, subject, this.appId, expiresAt, webViewDebugging,
                offlineMode, lowBattery, noGps, simulations, note);
    }

    /** One JSON object, so it can be embedded as is in the status and report output. */
    public String toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", enabled);
        map.put("grantId", grantId);
        map.put("subject", subject);
        map.put("appId", appId);
        map.put("expiresAt", expiresAt);
        map.put("webViewDebugging", webViewDebugging);
        map.put("offlineMode", offlineMode);
        map.put("lowBattery", lowBattery);
        map.put("noGps", noGps);
        map.put("permissionSimulations", permissionSimulations);
        map.put("note", note);
        return Json.write(map);
    }

    /** Text that is not a JSON object reads as disabled. */
    public static DeveloperModeState fromJson(String json) {
        Map<String, Object> fields;
        try {
            fields = Json.parseObject(json);
        } catch (IllegalArgumentException e) {
            return disabled();
        }
        Map<String, String> simulations = new LinkedHashMap<>();
        if (fields.get("permissionSimulations") instanceof Map<?, ?> map) {
            map.forEach((key, value) -> {
                if (value instanceof String outcome) {
                    simulations.put(String.valueOf(key), outcome);
                }
            });
        }
        return new DeveloperModeState(
                bool(fields, "enabled"),
                text(fields, "grantId"),
                text(fields, "subject"),
                text(fields, "appId"),
                text(fields, "expiresAt"),
                bool(fields, "webViewDebugging"),
                bool(fields, "offlineMode"),
                bool(fields, "lowBattery"),
                bool(fields, "noGps"),
                simulations,
                text(fields, "note"));
    }

    /** Blank gives "" (all apps); anything else must be an app id such as dev.melsaren.my_app. */
    public static String normalizeAppId(String appId) {
        String normalized = clean(appId);
        if (normalized.isEmpty()) {
            return "";
        }
        if (!normalized.matches(APP_ID_PATTERN)) {
            throw new DeveloperModeException("Invalid app id: " + appId);
        }
        return normalized;
    }

    /** offline, low-battery or no-gps, in any case and with "_" for "-". */
    public static String normalizeSimulation(String simulation) {
        String normalized = clean(simulation).toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (normalized) {
            case "offline", "low-battery", "no-gps" -> normalized;
            default -> throw new DeveloperModeException(
                    "Unknown simulation: " + simulation + " (use offline, low-battery or no-gps)");
        };
    }

    /** A permission name such as storage.local, lower-cased. */
    public static String normalizePermission(String permission) {
        String normalized = clean(permission).toLowerCase(Locale.ROOT);
        if (!normalized.matches(PERMISSION_PATTERN)) {
            throw new DeveloperModeException("Invalid permission name: " + permission);
        }
        return normalized;
    }

    /** granted, denied or default. */
    public static String normalizePermissionOutcome(String outcome) {
        String normalized = clean(outcome).toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "granted", "denied", "default" -> normalized;
            default -> throw new DeveloperModeException(
                    "Unknown permission outcome: " + outcome + " (use granted, denied or default)");
        };
    }

    /** JSON string escaping; null gives "". */
    public static String escape(String value) {
        return Json.escape(value);
    }

    private static boolean bool(Map<String, Object> fields, String key) {
        return fields.get(key) instanceof Boolean value && value;
    }

    private static String text(Map<String, Object> fields, String key) {
        return fields.get(key) instanceof String value ? value : "";
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
