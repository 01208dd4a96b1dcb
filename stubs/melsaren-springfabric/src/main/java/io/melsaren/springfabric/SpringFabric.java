/*
 * Stand-in for the melsaren-springfabric library, which is not part of this code base (see the
 * module's pom.xml): only what the `melsaren mvc demo --spring-fabric` app uses.
 */
package io.melsaren.springfabric;

import io.melsaren.mvc.MvcRequest;
import io.melsaren.mvc.MvcResponse;
import io.melsaren.mvc.MvcServer;

import java.util.function.Function;

/** Mounts AXIS handlers on an MVC server: GET /axis/<intent> answers the handler's result as JSON. */
public final class SpringFabric {
    private final MvcServer server;

    private SpringFabric(MvcServer server) {
        this.server = server;
    }

    public static SpringFabric on(MvcServer server) {
        return new SpringFabric(server);
    }

    /** Registers the handler; the query is read from each request's parameters. */
    public <Q, R> SpringFabric handle(AxisHandler<Q, R> handler, Function<MvcRequest, Q> query) {
        server.get("/axis/" + handler.intent(), request -> MvcResponse.json(handler.handle(query.apply(request))));
        return this;
    }
}
