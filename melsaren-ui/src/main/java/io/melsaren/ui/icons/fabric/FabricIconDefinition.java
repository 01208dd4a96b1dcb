/*
 * Describes one fabric icon. The canonical constructor normalises the version, fills blank fields
 * with defaults, and replaces a zero seed with a hash of version and token. The shorter
 * constructors compute geometry through FabricSemanticResolver.geometryFor and then delegate to
 * it. withVersion and curated return this when nothing changes; otherwise they rebuild the record
 * through the canonical constructor.
 */
package io.melsaren.ui.icons.fabric;

public record FabricIconDefinition(
    String version,
    String token,
    String label,
    String family,
    String intent,
    String context,
    String polarity,
    String energy,
    String geometry,
    String direction,
    String symmetry,
    String colorRole,
    int seed,
    boolean curated
) {
    /**
     * context alone keeps a blank value and only maps null to "". The seed is derived after
     * version and token have been normalised, so it matches versionedSeed for the stored fields.
     */
    public FabricIconDefinition {
        version = FabricSemanticResolver.normalizeVersion(version);
        token = blankDefault(token, "system.settings");
        label = blankDefault(label, "Fabric sigil");
        family = blankDefault(family, "system");
        intent = blankDefault(intent, "settings");
        context = context == null ? "" : context;
        polarity = blankDefault(polarity, "neutral");
        energy = blankDefault(energy, "hold");
        geometry = blankDefault(geometry, "frame");
        direction = blankDefault(direction, "center");
        symmetry = blankDefault(symmetry, "balanced");
        colorRole = blankDefault(colorRole, "neutral");
        if (seed == 0)
            seed = versionedSeed(version, token);
    }

    public FabricIconDefinition(
        String version,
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
        // geometryFor receives the raw arguments before the canonical constructor applies
        // defaults. This form always starts uncurated, with seed 0, so the seed gets derived.
        this(
            version,
            token,
            label,
            family,
            intent,
            context,
            polarity,
            energy,
            FabricSemanticResolver.geometryFor(family, intent, polarity, energy, context),
            direction,
            symmetry,
            colorRole,
            0,
            false
        );
    }

    public FabricIconDefinition(
        String version,
        String token,
        String label,
        String family,
        String intent,
        String context,
        String polarity,
        String energy,
        String direction,
        String symmetry,
        String colorRole,
        int seed,
        boolean curated
    ) {
        this(
            version,
            token,
            label,
            family,
            intent,
            context,
            polarity,
            energy,
            FabricSemanticResolver.geometryFor(family, intent, polarity, energy, context),
            direction,
            symmetry,
            colorRole,
            seed,
            curated
        );
    }

    private static String blankDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    // 32-bit FNV-1a hash, masked to a non-negative int
    public static int stableSeed(String token) {
        // Hashes UTF-16 chars rather than bytes, and int multiplication wraps modulo 2^32 as the
        // 32-bit hash requires. Null or empty input yields the offset basis masked to 0x011c9dc5.
        String input = token == null ? "" : token;
        int hash = 0x811c9dc5;
        for (int i = 0; i < input.length(); i++) {
            hash ^= input.charAt(i);
            hash *= 0x01000193;
        }
        return hash & 0x7fffffff;
    }

    public static int versionedSeed(String version, String token) {
        // Hashes "version:token", so the same token gets a different seed under each normalised
        // version, and a blank token hashes as "version:".
        return stableSeed(FabricSemanticResolver.normalizeVersion(version) + ":" + blankDefault(token, ""));
    }

    public FabricIconDefinition withVersion(String requestedVersion) {
        String resolvedVersion = FabricSemanticResolver.normalizeVersion(requestedVersion);
        if (version.equals(resolvedVersion))
            return this;
        // Passing seed 0 makes the canonical constructor derive a seed for the new version, which
        // discards any explicitly set seed. Geometry is carried over unchanged.
        return new FabricIconDefinition(
            resolvedVersion,
            token,
            label,
            family,
            intent,
            context,
            polarity,
            energy,
            geometry,
            direction,
            symmetry,
            colorRole,
            0,
            curated
        );
    }

    public FabricIconDefinition curated(boolean value) {
        if (curated == value)
            return this;
        // Unlike withVersion, this keeps the existing seed.
        return new FabricIconDefinition(
            version,
            token,
            label,
            family,
            intent,
            context,
            polarity,
            energy,
            geometry,
            direction,
            symmetry,
            colorRole,
            seed,
            value
        );
    }
}
