/*
 * Holds one validated AXIS request. The compact constructor normalizes every field whichever way
 * the record is built, and throws axis.invalid_request on a bad value. fromJson reads the request
 * fields from a JSON object, and withOverrides builds a copy that passes through the same checks.
 */
package io.melsaren.runtime.axis;

import io.melsaren.runtime.tps.MelsarenTps;

import java.util.UUID;

/**
 * A semantic AXIS intent request: an intent name with its JSON arguments,
 * the acting user and the TPS it runs under.
 */
public record AxisRequest(String id, String intent, String argsJson, String actor, String tps) {
    public AxisRequest {
        id = normalizeId(id);
        intent = requireIntent(intent);
        // Blank or null args become "{}", so handlers can always read keys from argsJson. Anything
        // else must parse as a JSON object.
        argsJson = AxisJson.requireObject(argsJson == null || argsJson.isBlank() ? "{}" : argsJson, "AXIS args");
        actor = normalizeActor(actor);
        // The TPS is resolved here, once, and handlers pass it on unchanged to logs and services.
        tps = MelsarenTps.resolve(tps);
    }

    public static AxisRequest fromJson(String json) {
        String normalized = AxisJson.requireObject(json, "AXIS request");
        // Only intent is required. An absent "args" object becomes empty, and a blank id, actor or
        // tps gets its default from the constructor.
        return new AxisRequest(
                AxisJson.string(normalized, "id"),
                AxisJson.requiredString(normalized, "intent"),
                AxisJson.objectOrEmpty(normalized, "args"),
                AxisJson.string(normalized, "actor"),
                AxisJson.string(normalized, "tps")
        );
    }

    /**
     * A blank or null override keeps the current value. The id and args carry over, and the new
     * record is validated again.
     */
    public AxisRequest withOverrides(String actorOverride, String tpsOverride) {
        String nextActor = actorOverride == null || actorOverride.isBlank() ? actor : actorOverride;
        String nextTps = tpsOverride == null || tpsOverride.isBlank() ? tps : tpsOverride;
        return new AxisRequest(id, intent, argsJson, nextActor, nextTps);
    }

    private static String normalizeId(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank()) {
            // A missing id gets "axis_" plus 32 hex digits, so every request and every log line
            // for it has an id.
            return "axis_" + UUID.randomUUID().toString().replace("-", "");
        }
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new AxisRuntimeException("axis.invalid_request", "Invalid AXIS request id: " + value);
        }
        return normalized;
    }

    private static String requireIntent(String value) {
        String normalized = value == null ? "" : value.trim();
        // Intents are lowercase dotted words such as "note.create". Uppercase, spaces or empty
        // segments are rejected before routing.
        if (!normalized.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
            throw new AxisRuntimeException("axis.invalid_request", "Invalid AXIS intent: " + value);
        }
        return normalized;
    }

    private static String normalizeActor(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank()) {
            // A request without an actor runs as "~axis".
            return "~axis";
        }
        if (!normalized.matches("[~A-Za-z0-9_.:@-]{1,128}")) {
            throw new AxisRuntimeException("axis.invalid_request", "Invalid AXIS actor: " + value);
        }
        return normalized;
    }
}
