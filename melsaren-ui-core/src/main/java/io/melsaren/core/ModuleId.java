/*
 * Wraps a non-blank module name: the compact constructor rejects null with NullPointerException
 * and blank text with IllegalArgumentException, and toString returns the bare value.
 */
package io.melsaren.core;

import java.util.Objects;

/** Typed identity for a Java feature module. */
public record ModuleId(String value) {

    /**
     * Built through the same validation as any other id.
     */
    public static final ModuleId ALL = new ModuleId("*");

    public ModuleId {
        value = requireValue(value, "module id");
    }

    public static ModuleId of(String value) {
        return new ModuleId(value);
    }

    private static String requireValue(String value, String label) {
        Objects.requireNonNull(value, label);
        if (value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
