/*
 * Receives each pushed watch event, wrapped as a success or failure response.
 */
package io.melsaren.plugins.nativebridge;

@FunctionalInterface
public interface NativeEventHandler {
    void handle(NativeResponse<?> response);
}
