/*
 * Describes a native plugin: its identity, supported platforms, actions, required permissions and
 * per-platform files. The compact constructor fills in defaults and stores immutable copies, and
 * it runs every platform through the same normalizer that supports() uses, so lookups match no
 * matter how the names were spelled.
 */
package io.melsaren.plugins.nativebridge;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public record NativePluginManifest(
        String name,
        String displayName,
        String version,
        String description,
        Set<String> platforms,
        Set<String> actions,
        Set<Permission> permissions,
        Map<String, List<String>> platformFiles,
        boolean privacySensitive
) {
    public NativePluginManifest {
        name = requireText(name, "name");
        displayName = displayName == null || displayName.isBlank() ? name : displayName;
        // A blank or missing version becomes "0.1.0". A blank display name falls back to the
        // required name.
        version = version == null || version.isBlank() ? "0.1.0" : version;
        description = description == null ? "" : description;
        platforms = normalizePlatforms(platforms);
        // Set.copyOf drops duplicates and throws on null elements.
        actions = actions == null ? Set.of() : Set.copyOf(actions);
        permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
        platformFiles = platformFiles == null ? Map.of() : Map.copyOf(platformFiles);
    }

    public boolean supports(String platform) {
        return platforms.contains(normalizePlatform(platform));
    }

    /**
     * Trims the name, lowercases it in the root locale, and turns underscores and runs of
     * whitespace into hyphens, then folds known aliases. For example, " Windows_Phone " becomes
     * "windows-phone" and then "windows", "Ubuntu Touch" becomes "ubuntu-touch", and null becomes
     * "".
     */
    public static String normalizePlatform(String platform) {
        if (platform == null) {
            return "";
        }
        String normalized = platform.trim().toLowerCase(Locale.ROOT)
                .replace('_', '-')
                .replaceAll("\\s+", "-");
        return switch (normalized) {
            case "ubuntutouch", "ubuntu-touch-mobile" -> "ubuntu-touch";
            case "windows-mobile", "windows-phone", "uwp" -> "windows";
            default -> normalized;
        };
    }

    /**
     * Names that normalize to blank are dropped, so supports(null), which looks up "", always
     * returns false.
     */
    private static Set<String> normalizePlatforms(Set<String> platforms) {
        if (platforms == null || platforms.isEmpty()) {
            return Set.of();
        }
        return platforms.stream()
                .map(NativePluginManifest::normalizePlatform)
                .filter(platform -> !platform.isBlank())
                .collect(Collectors.toUnmodifiableSet());
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }
}
