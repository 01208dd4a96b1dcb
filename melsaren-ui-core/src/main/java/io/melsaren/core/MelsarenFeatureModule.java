/*
 * Contract for a feature module: ModuleRuntime filters modules by isEnabled, admits those whose
 * requires() tokens are all available, then calls setup and installs their routes.
 */
package io.melsaren.core;

import java.util.List;

/** A typed feature module contributing routes and app services. */
public interface MelsarenFeatureModule {

    /**
     * Must not return null; ModuleRuntime throws IllegalStateException when it does.
     */
    ModuleId id();

    default String version() {
        return "0.1.0";
    }

    default List<ModuleRoute> routes() {
        return List.of();
    }

    default List<CapabilityToken<?>> requires() {
        return List.of();
    }

    default List<CapabilityToken<?>> provides() {
        return List.of();
    }

    default boolean isEnabled(ModuleRuntimeContext context) {
        return true;
    }

    default void setup(MelsarenApp app, ModuleRuntimeContext context) {}
}
