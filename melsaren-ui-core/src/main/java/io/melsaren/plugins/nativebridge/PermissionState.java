/*
 * Lists the possible outcomes of checking a device permission.
 */
package io.melsaren.plugins.nativebridge;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT,
    UNAVAILABLE
}
