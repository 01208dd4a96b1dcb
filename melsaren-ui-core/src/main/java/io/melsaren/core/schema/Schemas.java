/*
 * Static entry points that each return a new, unconfigured schema for fluent setup.
 */
package io.melsaren.core.schema;

/** Factory methods for {@link Schema} primitives. */
public final class Schemas {

    private Schemas() {}

    public static Schema.StringSchema string() { return new Schema.StringSchema(); }
    public static Schema.NumberSchema number() { return new Schema.NumberSchema(); }
    public static Schema.ObjectSchema object() { return new Schema.ObjectSchema(); }
}
