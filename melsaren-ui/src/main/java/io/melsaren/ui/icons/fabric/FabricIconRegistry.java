/*
 * Maps dotted icon tokens to FabricIconDefinition values. A fixed table of hand-tuned definitions
 * is built once into DEFINITIONS when the class loads. resolve parses the input through
 * FabricSemanticResolver. When the canonical token is in the table, it returns that entry with the
 * parsed version swapped in; otherwise it passes the parsed token to
 * FabricSemanticResolver.resolve. The private infer method and its helper rules derive every
 * attribute of a definition from a token's family, intent and context, using ordered keyword
 * checks that each fall back to a default when nothing matches.
 */
package io.melsaren.ui.icons.fabric;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FabricIconRegistry {
    /**
     * Built once during class initialization and shared read-only by every call to resolve,
     * because it holds the unmodifiable copy returned by definitions().
     */
    private static final Map<String, FabricIconDefinition> DEFINITIONS = definitions();

    private FabricIconRegistry() {
    }

    /**
     * Lookup uses the parsed canonical token, so inputs that parse to the same token share one
     * entry. For a registered token, withVersion makes the version carried in the input token
     * reach the caller instead of the stored "v2".
     */
    public static FabricIconDefinition resolve(String token) {
        FabricSemanticResolver.ParsedToken parsed = FabricSemanticResolver.parse(token);
        FabricIconDefinition known = DEFINITIONS.get(parsed.token());
        if (known != null) {
            return known.withVersion(parsed.version());
        }
        // Unregistered tokens are derived from their semantic parts.
        return FabricSemanticResolver.resolve(parsed);
    }

    /**
     * Builds a fresh map on every call, which is why the class caches the result in DEFINITIONS.
     * Entries go into a LinkedHashMap, but Map.copyOf returns an unmodifiable map with unspecified
     * iteration order, so callers get neither insertion order nor the ability to add or remove
     * entries. A repeated token passed to add would replace the earlier entry, since put
     * overwrites.
     */
    public static Map<String, FabricIconDefinition> definitions() {
        Map<String, FabricIconDefinition> definitions = new LinkedHashMap<>();
        add(definitions, "action.create", "Create", "action", "create", "", "constructive", "expand", "outward", "radial", "constructive");
        add(definitions, "action.add", "Add", "action", "add", "", "constructive", "merge", "outward", "radial", "constructive");
        add(definitions, "action.edit", "Edit", "action", "edit", "", "transformative", "split", "diagonal", "partial", "transformative");
        add(definitions, "action.update", "Update", "action", "update", "", "transformative", "flow", "clockwise", "orbital", "transformative");
        add(definitions, "action.delete", "Delete", "action", "delete", "", "destructive", "collapse", "inward", "broken", "destructive");
        add(definitions, "action.remove", "Remove", "action", "remove", "", "destructive", "collapse", "inward", "broken", "destructive");
        add(definitions, "action.save", "Save", "action", "save", "", "protective", "hold", "center", "balanced", "protective");
        add(definitions, "action.search", "Search", "action", "search", "", "neutral", "scan", "center", "orbital", "informational");
        add(definitions, "action.share", "Share", "action", "share", "", "neutral", "flow", "outward", "none", "informational");
        add(definitions, "action.send", "Send", "action", "send", "", "constructive", "strike", "right", "axis", "informational");
        add(definitions, "action.receive", "Receive", "action", "receive", "", "neutral", "flow", "inward", "axis", "informational");
        add(definitions, "action.copy", "Copy", "action", "copy", "", "neutral", "hold", "right", "mirror", "neutral");
        add(definitions, "action.archive", "Archive", "action", "archive", "", "neutral", "hold", "down", "balanced", "neutral");
        add(definitions, "action.restore", "Restore", "action", "restore", "", "constructive", "flow", "counterclockwise", "orbital", "constructive");
        add(definitions, "action.upload", "Upload", "action", "upload", "", "constructive", "flow", "up", "axis", "constructive");
        add(definitions, "action.download", "Download", "action", "download", "", "neutral", "flow", "down", "axis", "informational");
        add(definitions, "action.logout", "Sign out", "action", "logout", "", "neutral", "strike", "right", "axis", "neutral");
        add(definitions, "action.menu", "Menu", "action", "menu", "", "neutral", "hold", "center", "balanced", "neutral");
        // Context-bearing tokens are stored under their full dotted key, so
        // "action.create.project" is its own entry and a lookup for it never lands on
        // "action.create".
        add(definitions, "action.create.project", "Create project", "action", "create", "project", "constructive", "expand", "outward", "radial", "constructive");

        add(definitions, "state.success", "Success", "state", "success", "", "constructive", "seal", "center", "balanced", "constructive");
        add(definitions, "state.warning", "Warning", "state", "warning", "", "transformative", "strike", "up", "axis", "transformative");
        add(definitions, "state.error", "Error", "state", "error", "", "destructive", "collapse", "center", "broken", "destructive");
        add(definitions, "state.info", "Information", "state", "info", "", "neutral", "hold", "center", "balanced", "informational");
        add(definitions, "state.pending", "Pending", "state", "pending", "", "temporal", "scan", "clockwise", "orbital", "temporal");
        add(definitions, "state.loading", "Loading", "state", "loading", "", "temporal", "scan", "clockwise", "orbital", "temporal");

        add(definitions, "security.verify", "Verify", "security", "verify", "", "protective", "seal", "center", "balanced", "verified");
        add(definitions, "security.secure", "Secure", "security", "secure", "", "protective", "hold", "center", "balanced", "protective");
        add(definitions, "security.private", "Private", "security", "private", "", "protective", "hold", "center", "balanced", "private");
        add(definitions, "security.public", "Public", "security", "public", "", "neutral", "expand", "outward", "radial", "informational");
        add(definitions, "security.identity", "Identity", "security", "identity", "", "protective", "seal", "center", "balanced", "protective");

        add(definitions, "temporal.now", "Now", "temporal", "now", "", "temporal", "scan", "clockwise", "orbital", "temporal");
        add(definitions, "temporal.schedule", "Schedule", "temporal", "schedule", "", "temporal", "hold", "clockwise", "orbital", "temporal");
        add(definitions, "temporal.history", "History", "temporal", "history", "", "temporal", "flow", "counterclockwise", "orbital", "temporal");

        add(definitions, "axis.execute", "Execute", "axis", "execute", "", "constructive", "strike", "right", "axis", "informational");
        add(definitions, "axis.intent", "Intent", "axis", "intent", "", "neutral", "flow", "right", "axis", "informational");
        add(definitions, "axis.execute.flow", "Execute flow", "axis", "execute", "flow", "constructive", "strike", "right", "axis", "informational");
        add(definitions, "openlogs.observe", "Observe", "openlogs", "observe", "", "neutral", "scan", "center", "orbital", "informational");
        add(definitions, "openlogs.observe.request", "Observe request", "openlogs", "observe", "request", "neutral", "scan", "center", "orbital", "informational");
        add(definitions, "law.article", "Article", "law", "article", "", "authoritative", "hold", "center", "balanced", "authoritative");
        add(definitions, "law.seal", "Seal", "law", "seal", "", "authoritative", "seal", "center", "balanced", "authoritative");
        add(definitions, "law.evidence", "Evidence", "law", "evidence", "", "authoritative", "seal", "center", "balanced", "authoritative");
        add(definitions, "whisper.message", "Message", "whisper", "message", "", "neutral", "flow", "right", "none", "informational");
        add(definitions, "identity.anchor", "Anchor", "identity", "anchor", "", "protective", "hold", "center", "balanced", "protective");
        add(definitions, "identity.group", "Group", "identity", "group", "", "protective", "merge", "center", "balanced", "protective");

        add(definitions, "system.settings", "Settings", "system", "settings", "", "neutral", "hold", "center", "radial", "neutral");
        add(definitions, "system.dashboard", "Dashboard", "system", "dashboard", "", "neutral", "hold", "center", "balanced", "informational");
        add(definitions, "system.records", "Records", "system", "records", "", "neutral", "hold", "center", "balanced", "neutral");
        add(definitions, "system.database", "Database", "system", "database", "", "protective", "hold", "center", "balanced", "protective");
        add(definitions, "system.storage", "Storage", "system", "storage", "", "neutral", "hold", "center", "balanced", "neutral");
        add(definitions, "system.hosting", "Hosting", "system", "hosting", "", "neutral", "flow", "outward", "radial", "informational");
        add(definitions, "system.metadata", "Metadata", "system", "metadata", "", "neutral", "scan", "center", "balanced", "informational");
        add(definitions, "system.runtime", "Runtime", "system", "runtime", "", "neutral", "flow", "center", "radial", "informational");
        add(definitions, "system.menu", "Menu", "system", "menu", "", "neutral", "hold", "center", "balanced", "neutral");
        return Map.copyOf(definitions);
    }

    /**
     * Returns only the canonical token from the parser, dropping the version and doing no lookup;
     * this is the same key resolve uses against DEFINITIONS.
     */
    public static String normalize(String rawToken) {
        return FabricSemanticResolver.parse(rawToken).token();
    }

    // Builds a definition from a dotted token of the form family.intent[.context...].
    private static FabricIconDefinition infer(String token) {
        // Example: "axis.execute.flow" gives family "axis", intent "execute" and context "flow",
        // and any parts past the third are rejoined with dots. An empty token splits to one blank
        // part, so family becomes "system" and intent falls back to the family. For "a..b" the
        // blank middle part makes intent "a" and context "b".
        String[] parts = token.split("\\.");
        String family = parts.length > 0 && !parts[0].isBlank() ? parts[0] : "system";
        String intent = parts.length > 1 && !parts[1].isBlank() ? parts[1] : family;
        String context = parts.length > 2 ? String.join(".", Arrays.copyOfRange(parts, 2, parts.length)) : "";

        // Polarity is computed first because energy, direction, symmetry and colour role all
        // branch on it. Trace "openlogs.observe.request": polarity is neutral, energy is scan,
        // direction is center, symmetry is orbital, colour role is informational via the openlogs
        // family, and the label is "Observe Request".
        String polarity = polarityFor(family, intent);
        String energy = energyFor(intent, polarity);
        String direction = directionFor(intent, polarity);
        String symmetry = symmetryFor(family, intent, polarity);
        String colorRole = colorRoleFor(family, intent, polarity);
        return new FabricIconDefinition(
            "v2",
            token,
            labelFor(intent, context),
            family,
            intent,
            context,
            polarity,
            energy,
            direction,
            symmetry,
            colorRole,
            FabricIconDefinition.stableSeed(token),
            false
        );
    }

    private static void add(
        Map<String, FabricIconDefinition> definitions,
        String token,
        String label,
        String family,
        String intent,
        String context,
        String polarity,
        String energy,
        String direction,
        String symmetry,
        String colorRole
    ) {
        // Registered entries all get version "v2", seed 0 and true as the last argument, while
        // infer passes a seed from stableSeed(token) and false; resolve replaces the version per
        // request through withVersion.
        definitions.put(token, new FabricIconDefinition(
            "v2",
            token,
            label,
            family,
            intent,
            context,
            polarity,
            energy,
            direction,
            symmetry,
            colorRole,
            0,
            true
        ));
    }

    /**
     * Checks run in a fixed order and the first hit wins, so intent outranks family in the earlier
     * groups: "security.delete" is destructive, not protective, and "temporal.update" is
     * transformative. Intent "seal" becomes protective only under the security or identity family,
     * because the protective check precedes the authoritative one.
     */
    private static String polarityFor(String family, String intent) {
        if (matches(intent, "delete", "remove", "error", "threat")) {
            return "destructive";
        }
        if (matches(intent, "create", "add", "restore", "upload", "success")) {
            return "constructive";
        }
        if (matches(intent, "edit", "update", "warning")) {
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
     * A destructive polarity forces "collapse" before any intent check. "restore" is constructive
     * yet gets "flow" because it is not in the expand list. Anything unmatched settles on "hold".
     */
    private static String energyFor(String intent, String polarity) {
        if ("destructive".equals(polarity)) {
            return "collapse";
        }
        if (matches(intent, "create", "add", "public")) {
            return "expand";
        }
        if (matches(intent, "edit", "update")) {
            return "split";
        }
        if (matches(intent, "observe", "search", "pending", "loading")) {
            return "scan";
        }
        if (matches(intent, "verify", "seal", "success", "evidence")) {
            return "seal";
        }
        if (matches(intent, "send", "execute", "logout")) {
            return "strike";
        }
        if (matches(intent, "share", "message", "receive", "restore", "hosting")) {
            return "flow";
        }
        return "hold";
    }

    /**
     * Destructive polarity wins first and yields "inward", the same result "receive" gets
     * explicitly. "update" falls in the clockwise group, and anything unmatched is centered.
     */
    private static String directionFor(String intent, String polarity) {
        if ("destructive".equals(polarity)) {
            return "inward";
        }
        if (matches(intent, "send", "execute", "logout")) {
            return "right";
        }
        if ("receive".equals(intent)) {
            return "inward";
        }
        if ("upload".equals(intent)) {
            return "up";
        }
        if ("download".equals(intent) || "archive".equals(intent)) {
            return "down";
        }
        if (matches(intent, "pending", "loading", "schedule", "now", "history", "update")) {
            return "clockwise";
        }
        if (matches(intent, "create", "add", "share", "public")) {
            return "outward";
        }
        return "center";
    }

    /**
     * Order matters: "update" hits the partial branch before the orbital one. Any temporal-family
     * token is orbital even when its intent would be radial; "temporal.create" is orbital.
     */
    private static String symmetryFor(String family, String intent, String polarity) {
        if ("destructive".equals(polarity)) {
            return "broken";
        }
        if (matches(intent, "edit", "update")) {
            return "partial";
        }
        if (matches(family, "temporal") || matches(intent, "observe", "search", "pending", "loading")) {
            return "orbital";
        }
        if (matches(intent, "create", "add", "settings", "runtime")) {
            return "radial";
        }
        return "balanced";
    }

    /**
     * Most polarities map to the colour role of the same name. Protective "verify" or "seal"
     * becomes "verified". Neutral tokens in the axis, openlogs or whisper families become
     * "informational", and all others "neutral". polarityFor never returns null, so this string
     * switch never receives one.
     */
    private static String colorRoleFor(String family, String intent, String polarity) {
        return switch (polarity) {
            case "constructive" -> "constructive";
            case "destructive" -> "destructive";
            case "transformative" -> "transformative";
            case "protective" -> matches(intent, "verify", "seal") ? "verified" : "protective";
            case "temporal" -> "temporal";
            case "authoritative" -> "authoritative";
            default -> matches(family, "axis", "openlogs", "whisper") ? "informational" : "neutral";
        };
    }

    /**
     * Dots in the context become spaces and the text is split on whitespace. Blank pieces, such as
     * the empty first piece left by leading whitespace, are skipped, and each word gets only its
     * first letter upper-cased. Intent "create" with context "project.board" gives "Create Project
     * Board". If no word survives, the fixed label "Fabric sigil" is used.
     */
    private static String labelFor(String intent, String context) {
        String raw = context.isBlank() ? intent : intent + " " + context.replace('.', ' ');
        String[] words = raw.split("\\s+");
        StringBuilder label = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return label.isEmpty() ? "Fabric sigil" : label.toString();
    }

    /**
     * Comparison is exact and case-sensitive. Calling equals on each candidate means a null value
     * matches nothing, and an empty candidate list returns false.
     */
    private static boolean matches(String value, String... candidates) {
        for (String candidate : candidates) {
            if (candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
