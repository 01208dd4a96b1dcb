/*
 * Holds the enabled modules, granted permissions and capability tokens, and answers whether a
 * module is enabled or a permission is granted. A wildcard entry in either set matches every
 * query. Every factory ends in the compact constructor, which stores unmodifiable copies and turns
 * a null set into an empty one. ofStrings first converts raw strings through each token type's
 * factory.
 */
package io.melsaren.core;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Runtime snapshot used to decide which optional surfaces are active.
 *
 * <p>The context contains plain values only: module ids, permissions and
 * capability tokens. The "*" module id and permission token match everything.</p>
 */
public record ModuleRuntimeContext(
    Set<ModuleId> enabledModules,
    Set<PermissionToken> permissions,
    Set<CapabilityToken<?>> capabilities) {

    /**
     * Reassigning the parameters makes the fields hold the copies, so later changes to a caller's
     * set do not reach this context.
     */
    public ModuleRuntimeContext {
        enabledModules = copy(enabledModules);
        permissions = copy(permissions);
        capabilities = copy(capabilities);
    }

    public static ModuleRuntimeContext of(
        Set<ModuleId> enabledModules,
        Set<PermissionToken> permissions,
        Set<CapabilityToken<?>> capabilities) {
        return new ModuleRuntimeContext(enabledModules, permissions, capabilities);
    }

    public static ModuleRuntimeContext ofStrings(
        Set<String> enabledModules,
        Set<String> permissions,
        Set<String> capabilities) {
        return new ModuleRuntimeContext(
            map(enabledModules, ModuleId::of),
            map(permissions, PermissionToken::of),
            map(capabilities, CapabilityToken::of));
    }

    public static ModuleRuntimeContext enableAll() {
        // Only modules and permissions get the wildcard; the capability set stays empty.
        return new ModuleRuntimeContext(Set.of(ModuleId.ALL), Set.of(PermissionToken.ALL), Set.of());
    }

    /**
     * The wildcard is checked first, so when it is present even a null id returns true; otherwise
     * a null id throws.
     */
    public boolean moduleEnabled(ModuleId id) {
        return enabledModules.contains(ModuleId.ALL)
            || enabledModules.contains(Objects.requireNonNull(id, "id"));
    }

    public boolean hasPermission(PermissionToken permission) {
        return permissions.contains(PermissionToken.ALL)
            || permissions.contains(Objects.requireNonNull(permission, "permission"));
    }

    private static <T> Set<T> copy(Set<T> values) {
        return Set.copyOf(values == null ? Set.of() : new LinkedHashSet<>(values));
    }

    /**
     * Mapper failures propagate, so a blank permission string makes ofStrings throw
     * IllegalArgumentException.
     */
    private static <S, T> Set<T> map(Set<S> values, Function<S, T> mapper) {
        Set<T> mapped = new LinkedHashSet<>();
        for (S value : values == null ? Set.<S>of() : values) {
            mapped.add(mapper.apply(value));
        }
        return Set.copyOf(mapped);
    }
}
