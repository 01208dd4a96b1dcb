package io.melsaren.ui.icons.fabric;

import java.util.Arrays;
import java.util.Locale;

public final class FabricSemanticResolver {

    /**
     * Used whenever no version is supplied or the supplied one normalizes to blank.
     */
    public static final String CURRENT_VERSION = "v2";

    private FabricSemanticResolver() {
    }

    public static FabricIconDefinition resolve(String rawToken) {
        return resolve(parse(rawToken));
    }

    public static FabricIconDefinition resolve(ParsedToken parsed) {
        String family = parsed.family();
        String intent = parsed.intent();
        String context = parsed.context();
        String polarity = polarityFor(family, intent);
        String energy = energyFor(family, intent, polarity);
        String geometry = geometryFor(family, intent, polarity, energy, context);
        String direction = directionFor(intent, polarity);
        String symmetry = symmetryFor(geometry, family, intent, polarity);
        String colorRole = colorRoleFor(family, intent, polarity);
        return new FabricIconDefinition(parsed.version(), parsed.token(), labelFor(intent, context), family, intent,
            context, polarity, energy, geometry, direction, symmetry, colorRole, 0, false);
    }

    /**
     * Null or blank input still yields a result, because normalizeToken falls back to
     * "system.settings".
     */
    public static ParsedToken parse(String rawToken) {
        String version = CURRENT_VERSION;
        String token = rawToken == null ? "" : rawToken.trim();
        if (token.startsWith("fabric://icon/")) {
            token = token.substring("fabric://icon/".length());
            int query = token.indexOf('?');
            if (query >= 0) {
                version = versionFromQuery(token.substring(query + 1), version);
                token = token.substring(0, query);
            }
        } else if (token.startsWith("fabric:")) {
            token = token.substring("fabric:".length());
        }
        // lastIndexOf means only the text after the final "@" is read as the version.
        int versionMarker = token.lastIndexOf('@');
        if (versionMarker >= 0) {
            version = normalizeVersion(token.substring(versionMarker + 1));
            token = token.substring(0, versionMarker);
        }
        token = normalizeToken(token);
        token = aliasBareToken(token);
        String[] parts = token.split("\\.");
        String family = parts.length > 0 && !parts[0].isBlank() ? parts[0] : "system";
        // A single segment that aliasBareToken does not expand serves as both family and intent,
        // so "foo" parses as family "foo", intent "foo".
        String intent = parts.length > 1 && !parts[1].isBlank() ? parts[1] : family;
        // Every segment after the second is rejoined as context, so "action.delete.file.old" has
        // context "file.old".
        String context = parts.length > 2 ? String.join(".", Arrays.copyOfRange(parts, 2, parts.length)) : "";
        return new ParsedToken(normalizeVersion(version), token, family, intent, context);
    }

    /**
     * Examples: "Style_2" becomes "style-2" and maps to v2, "legacy" maps to v1, "3" becomes "v3",
     * and "V1.0" is returned as "v1.0" unfiltered because it already starts with "v".
     */
    public static String normalizeVersion(String rawVersion) {
        String version = rawVersion == null ? "" : rawVersion.trim().toLowerCase(Locale.ROOT);
        if (version.isBlank()) {
            return CURRENT_VERSION;
        }
        // The "version=" prefix is removed before "style=", so "version=style=1" still reduces to
        // v1.
        if (version.startsWith("version=")) {
            version = version.substring("version=".length());
        }
        if (version.startsWith("style=")) {
            version = version.substring("style=".length());
        }
        version = version.replace('_', '-');
        if (version.matches("style\\s*[-.]?\\s*1") || "legacy".equals(version) || "glyph".equals(version)) {
            return "v1";
        }
        if (version.matches("style\\s*[-.]?\\s*2") || "semantic".equals(version) || "primitive".equals(version)) {
            return "v2";
        }
        if (version.startsWith("v")) {
            return version;
        }
        // Characters outside lowercase letters, digits, dot and hyphen are dropped, so "2!"
        // becomes "v2".
        return "v" + version.replaceAll("[^a-z0-9.-]", "");
    }

    public static boolean isLegacyVersion(String version) {
        return "v1".equals(normalizeVersion(version));
    }

    public static String normalizeToken(String rawToken) {
        String token = rawToken == null ? "" : rawToken.trim();
        // Underscores and slashes become segment separators, so "System/Settings__X" turns into
        // "system.settings..x", and the next step collapses it to "system.settings.x".
        token = token.toLowerCase(Locale.ROOT).replace('_', '.').replace('/', '.');
        // Once dot runs are collapsed, at most one leading and one trailing dot remain, so the
        // single-character trims below are enough.
        token = token.replaceAll("\\.+", ".");
        if (token.startsWith(".")) {
            token = token.substring(1);
        }
        if (token.endsWith(".")) {
            token = token.substring(0, token.length() - 1);
        }
        return token.isBlank() ? "system.settings" : token;
    }

    public static String geometryFor(String family, String intent, String polarity, String energy, String context) {
        family = safe(family);
        intent = safe(intent);
        polarity = safe(polarity);
        energy = safe(energy);
        context = safe(context);
        // The destructive check comes first, so it overrides any later match. A security.public
        // token is protective but reaches the expansion branch before the security branch, so it
        // gets "expansion" rather than "shield".
        if ("destructive".equals(polarity) || matches(intent, "delete", "remove", "error", "reject", "revoke")) {
            return "collapse";
        }
        if (matches(intent, "edit", "update", "transform", "patch") || "split".equals(energy)) {
            return "split";
        }
        if (matches(intent, "create", "add", "new", "restore", "public") || "expand".equals(energy)) {
            return "expansion";
        }
        if (matches(intent, "share", "message", "flow", "branch", "node") || context.contains("node")) {
            return "branching";
        }
        // Inside the security and identity group, only the verify and seal intents get "seal".
        // Every other intent there gets "shield".
        if (matches(family, "security", "identity") || matches(intent, "secure", "private", "identity")) {
            return matches(intent, "verify", "seal") ? "seal" : "shield";
        }
        if (matches(intent, "verify", "seal", "success", "approve", "evidence")) {
            return "seal";
        }
        if ("protective".equals(polarity)) {
            return "shield";
        }
        if (matches(family, "axis") || matches(intent, "execute", "send", "intent", "run")) {
            return "vector";
        }
        if (matches(family, "openlogs") || matches(intent, "observe", "search", "scan")) {
            return "orbit";
        }
        if (matches(family, "temporal") || matches(intent, "time", "now", "schedule", "history", "pending", "loading")) {
            return "layered";
        }
        if (matches(family, "law") || matches(intent, "article", "law")) {
            return "frame";
        }
        // Both conditions must hold, so "action.storage" does not get a frame and falls through to
        // "radial".
        if (matches(family, "system") && matches(intent, "dashboard", "records", "database", "storage", "metadata")) {
            return "frame";
        }
        return "radial";
    }

    /**
     * Intent lists are checked before family lists, so "security.delete" is destructive, not
     * protective.
     */
    static String polarityFor(String family, String intent) {
        if (matches(intent, "delete", "remove", "error", "threat", "reject", "revoke", "deny")) {
            return "destructive";
        }
        if (matches(intent, "create", "add", "new", "restore", "upload", "success", "approve", "onboard")) {
            return "constructive";
        }
        if (matches(intent, "edit", "update", "warning", "transform", "patch")) {
            return "transformative";
        }
        if (matches(family, "security", "identity") || matches(intent, "secure", "private", "verify", "identity")) {
            return "protective";
        }
        if (matches(family, "temporal") || matches(intent, "time", "now", "schedule", "history", "pending", "loading")) {
            return "temporal";
        }
        if (matches(family, "law") || matches(intent, "law", "article", "seal", "evidence")) {
            return "authoritative";
        }
        return "neutral";
    }

    /**
     * Some intents land apart from their polarity here. "restore" is constructive, yet it skips
     * the expand list and reaches "flow".
     */
    static String energyFor(String family, String intent, String polarity) {
        if ("destructive".equals(polarity)) {
            return "collapse";
        }
        if (matches(intent, "create", "add", "new", "public")) {
            return "expand";
        }
        if (matches(intent, "edit", "update", "transform", "patch")) {
            return "split";
        }
        if (matches(intent, "observe", "search", "scan", "pending", "loading")) {
            return "scan";
        }
        if (matches(intent, "verify", "seal", "success", "approve", "evidence")) {
            return "seal";
        }
        if (matches(family, "axis") || matches(intent, "send", "execute", "run", "logout")) {
            return "strike";
        }
        if (matches(intent, "share", "message", "receive", "restore", "hosting", "flow", "node")) {
            return "flow";
        }
        return "hold";
    }

    /**
     * Destructive polarity always points inward, even for intents such as "send" that would
     * otherwise point right.
     */
    static String directionFor(String intent, String polarity) {
        if ("destructive".equals(polarity)) {
            return "inward";
        }
        if (matches(intent, "send", "execute", "run", "logout")) {
            return "right";
        }
        if ("receive".equals(intent)) {
            return "inward";
        }
        if ("upload".equals(intent)) {
            return "up";
        }
        if (matches(intent, "download", "archive")) {
            return "down";
        }
        if (matches(intent, "pending", "loading", "schedule", "now", "history", "update")) {
            return "clockwise";
        }
        if (matches(intent, "create", "add", "new", "share", "public")) {
            return "outward";
        }
        return "center";
    }

    /**
     * The result depends only on the geometry value, and any unrecognized geometry gives
     * "balanced".
     */
    static String symmetryFor(String geometry, String family, String intent, String polarity) {
        return switch (safe(geometry)) {
            case "collapse" -> "broken";
            case "split" -> "partial";
            case "expansion", "radial" -> "radial";
            case "branching" -> "branching";
            case "orbit", "layered" -> "orbital";
            case "shield", "seal", "vector", "frame" -> "balanced";
            default -> "balanced";
        };
    }

    /**
     * polarity must not be null, because a switch on a null String throws NullPointerException.
     * resolve always passes a non-null value from polarityFor.
     */
    static String colorRoleFor(String family, String intent, String polarity) {
        return switch (polarity) {
            case "constructive" -> "constructive";
            case "destructive" -> "destructive";
            case "transformative" -> "transformative";
            case "protective" -> matches(intent, "verify", "seal") ? "verified" : "protective";
            case "temporal" -> "temporal";
            case "authoritative" -> "authoritative";
            // Neutral or unrecognized polarities are split by family into informational or
            // neutral.
            default -> matches(family, "axis", "openlogs", "whisper", "flow") ? "informational" : "neutral";
        };
    }

    /**
     * Dots in the context become word breaks and each word's first letter is uppercased, so intent
     * "delete" with context "file.old" gives "Delete File Old". If no word remains, the label is
     * "Fabric sigil".
     */
    static String labelFor(String intent, String context) {
        String raw = safe(context).isBlank() ? safe(intent) : safe(intent) + " " + context.replace('.', ' ');
        String[] words = raw.split("\\s+");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (!word.isBlank()) {
                if (label.length() > 0) {
                    label.append(' ');
                }
                label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return label.isEmpty() ? "Fabric sigil" : label.toString();
    }

    /**
     * The first pair keyed "v" or "version" wins. A bare "v" with no "=" has an empty value, which
     * normalizes to CURRENT_VERSION.
     */
    private static String versionFromQuery(String query, String fallback) {
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String key = parts.length > 0 ? parts[0] : "";
            String value = parts.length > 1 ? parts[1] : "";
            if ("v".equals(key) || "version".equals(key)) {
                return normalizeVersion(value);
            }
        }
        return fallback;
    }

    /**
     * Tokens that already contain a dot pass through unchanged. Known single words gain a family
     * prefix, and "run" is also renamed, becoming "axis.execute".
     */
    private static String aliasBareToken(String token) {
        if (token.contains(".")) {
            return token;
        }
        return switch (token) {
            case "create", "add", "edit", "update", "delete", "remove", "save", "search", "share", "send", "receive", "copy", "archive", "restore", "upload", "download", "logout", "menu" -> "action." + token;
            case "success", "warning", "error", "info", "pending", "loading" -> "state." + token;
            case "verify", "secure", "private", "public" -> "security." + token;
            case "now", "schedule", "history" -> "temporal." + token;
            case "execute", "run", "intent" -> "axis." + ("run".equals(token) ? "execute" : token);
            case "observe" -> "openlogs.observe";
            case "article", "seal", "evidence" -> "law." + token;
            case "message" -> "whisper.message";
            case "identity", "group" -> "identity." + token;
            case "settings", "dashboard", "records", "database", "storage", "hosting", "metadata", "runtime" -> "system." + token;
            default -> token;
        };
    }

    /**
     * Comparison is exact and case-sensitive, and a null value never matches. Callers rely on
     * tokens already being lowercased by normalizeToken.
     */
    private static boolean matches(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * token holds the normalized, alias-expanded form, not the raw input.
     */
    public record ParsedToken(String version, String token, String family, String intent, String context) {
    }
}
