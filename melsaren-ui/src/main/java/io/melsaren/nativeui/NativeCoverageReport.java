/*
 * Immutable coverage summary for one platform. The constructor trims and requires the platform
 * text and snapshots the component list. Every query then streams over that snapshot, so later
 * changes to the caller's list never show up in totals, counts or filters.
 */
package io.melsaren.nativeui;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Report für die Native-Komponenten-Abdeckung.
 */
public final record NativeCoverageReport(
    String platform,
    List<NativeComponentCoverage> components
) {
    public NativeCoverageReport {
        platform = requireText(platform, "platform");
        // List.copyOf also rejects null elements, so a component list containing null fails here
        // with NullPointerException.
        components = List.copyOf(Objects.requireNonNull(components, "components"));
    }

    /**
     * Liefert die Anzahl aller berichteten Komponenten.
     */
    public int total() {
        return components.size();
    }

    /**
     * Zählt Komponenten mit genau dem angegebenen Status.
     */
    public long count(NativeComponentStatus status) {
        return components.stream()
            .filter(component -> component.status() == status)
            .count();
    }

    /**
     * Liefert die Anzahl der Komponenten je Status.
     */
    public Map<NativeComponentStatus, Long> counts() {
        EnumMap<NativeComponentStatus, Long> counts = new EnumMap<>(NativeComponentStatus.class);
        for (NativeComponentStatus status : NativeComponentStatus.values()) {
            // Each enum constant gets an entry, so a status with no components maps to 0 instead
            // of being absent. The list is streamed once per status.
            counts.put(status, count(status));
        }
        return Map.copyOf(counts);
    }

    /**
     * Filtert Komponenten nach Status.
     */
    public List<NativeComponentCoverage> byStatus(NativeComponentStatus status) {
        return components.stream()
            .filter(component -> component.status() == status)
            .toList();
    }

    private static String requireText(String value, String name) {
        // Null and whitespace-only input both normalize to an empty string and fail; for example,
        // " ios " is stored as "ios".
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return normalized;
    }
}
