/*
 * Immutable composition result: the compact constructor copies all four lists, so later changes to
 * the caller's lists do not show through, and a null list or null element throws.
 */
package io.melsaren.core;

import java.util.List;

/** Structured result of composing active Java feature modules. */
public record ModuleComposition(
        List<ModuleRoute> routes,
        List<ModuleId> activeModules,
        List<CapabilityToken<?>> missingCapabilities,
        List<NavigationItem> navigation) {

    public ModuleComposition {
        routes = List.copyOf(routes);
        activeModules = List.copyOf(activeModules);
        missingCapabilities = List.copyOf(missingCapabilities);
        navigation = List.copyOf(navigation);
    }
}
