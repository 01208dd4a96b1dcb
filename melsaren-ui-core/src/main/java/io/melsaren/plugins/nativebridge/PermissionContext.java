/*
 * Bundles the platform, the set of requested permissions and a rationale text for each permission.
 * Nulls become empty values and collections are stored as immutable copies. The platform string is
 * kept as given and not normalized.
 */
package io.melsaren.plugins.nativebridge;

import java.util.Map;
import java.util.Set;

public record PermissionContext(
        String platform,
        Set<Permission> requested,
        Map<Permission, String> rationale
) {
    public PermissionContext {
        platform = platform == null ? "" : platform;
        requested = requested == null ? Set.of() : Set.copyOf(requested);
        rationale = rationale == null ? Map.of() : Map.copyOf(rationale);
    }

    public static PermissionContext empty() {
        return new PermissionContext("", Set.of(), Map.of());
    }

    public static PermissionContext of(String platform, Set<Permission> requested) {
        return new PermissionContext(platform, requested, Map.of());
    }
}
