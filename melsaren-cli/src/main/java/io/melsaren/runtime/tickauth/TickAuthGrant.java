package io.melsaren.runtime.tickauth;

import io.melsaren.runtime.json.Json;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A time-boxed permission for a SoftID subject to act in a scope (for example developer.mode),
 * optionally for one app. Each ledger line holds the whole grant; action is issued or revoked, and
 * actor and tps belong to that action.
 */
public record TickAuthGrant(
        String id,
        String subject,
        String scope,
        String appId,
        String appVersion,
        String reason,
        String action,
        String actor,
        OffsetDateTime issuedAt,
        OffsetDateTime expiresAt,
        String tps) {

    public TickAuthGrant {
        id = clean(id);
        subject = clean(subject);
        scope = clean(scope);
        appId = clean(appId);
        appVersion = clean(appVersion);
        reason = clean(reason);
        action = clean(action);
        actor = clean(actor);
        tps = clean(tps);
    }

    public boolean revoked() {
        return "revoked".equals(action);
    }

    /** Valid when issued, not revoked, and the time is before expiresAt. */
    public boolean activeAt(OffsetDateTime now) {
        return !revoked() && expiresAt != null && now.isBefore(expiresAt);
    }

    /** revoked, expired or active at the given time. */
    public String status(OffsetDateTime now) {
        if (revoked()) {
            return "revoked";
        }
        return activeAt(now) ? "active" : "expired";
    }

    public String toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("subject", subject);
        map.put("scope", scope);
        map.put("appId", appId);
        map.put("appVersion", appVersion);
        map.put("reason", reason);
        map.put("action", action);
        map.put("actor", actor);
        map.put("issuedAt", format(issuedAt));
        map.put("expiresAt", format(expiresAt));
        map.put("tps", tps);
        return Json.write(map);
    }

    /** Returns null for a line that is not a usable grant (bad JSON, no id, bad times). */
    public static TickAuthGrant fromJson(String json) {
        try {
            Map<String, Object> fields = Json.parseObject(json);
            String id = text(fields, "id");
            if (id.isBlank()) {
                return null;
            }
            return new TickAuthGrant(
                    id,
                    text(fields, "subject"),
                    text(fields, "scope"),
                    text(fields, "appId"),
                    text(fields, "appVersion"),
                    text(fields, "reason"),
                    text(fields, "action"),
                    text(fields, "actor"),
                    OffsetDateTime.parse(text(fields, "issuedAt"), DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    OffsetDateTime.parse(text(fields, "expiresAt"), DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                    text(fields, "tps"));
        } catch (IllegalArgumentException | DateTimeParseException e) {
            return null;
        }
    }

    private static String text(Map<String, Object> fields, String key) {
        return fields.get(key) instanceof String value ? value : "";
    }

    private static String format(OffsetDateTime value) {
        return value == null ? "" : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
