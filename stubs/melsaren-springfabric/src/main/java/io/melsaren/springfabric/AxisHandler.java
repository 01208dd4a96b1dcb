/*
 * Stand-in for the melsaren-springfabric library, which is not part of this code base (see the
 * module's pom.xml): only what the `melsaren mvc demo --spring-fabric` app uses.
 */
package io.melsaren.springfabric;

/** Serves one AXIS intent: a query in, a result out. */
public interface AxisHandler<Q, R> {
    /** The intent name, e.g. "status.read". */
    String intent();

    R handle(Q query);
}
