package io.melsaren.plugins.nativebridge;

import java.util.Set;

/**
 * What a runtime reports for one plugin: whether it is available there, with which actions and
 * permissions, or why not.
 */
public record PluginCapability(
        String plugin,
        boolean supported,
        String runtime,
        Set<String> actions,
        Set<Permission> permissions,
        String reason
) {
    /**
     * Null texts become "" and collections are copied immutably.
     */
    public PluginCapability {
        plugin = plugin == null ? "" : plugin;
        runtime = runtime == null ? "" : runtime;
        actions = actions == null ? Set.of() : Set.copyOf(actions);
        permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
        reason = reason == null ? "" : reason;
    }

    public static PluginCapability supported(String plugin, String runtime, Set<String> actions, Set<Permission> permissions) {
        return new PluginCapability(plugin, true, runtime, actions, permissions, "");
    }

    public static PluginCapability unsupported(String plugin, String runtime, String reason) {
        return new PluginCapability(plugin, false, runtime, Set.of(), Set.of(), reason);
    }
}
