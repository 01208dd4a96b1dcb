package io.melsaren.plugins;

/**
 * A framework plugin; its name identifies it, e.g. "notify".
 */
public interface MelsarenPlugin {
    String pluginName();
}
