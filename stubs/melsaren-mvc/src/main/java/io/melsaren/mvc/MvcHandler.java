/*
 * Stand-in for the melsaren-mvc library, which is not part of this code base (see the module's
 * pom.xml): only what the `melsaren mvc demo` apps use.
 */
package io.melsaren.mvc;

/** Answers one request of a route. */
@FunctionalInterface
public interface MvcHandler {
    MvcResponse handle(MvcRequest request);
}
