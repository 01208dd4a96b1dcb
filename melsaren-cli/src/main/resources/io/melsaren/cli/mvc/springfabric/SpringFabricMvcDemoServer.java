package app;

import app.axis.StatusAxisHandler;
import app.axis.StatusQuery;
import app.pages.SpringFabricDashboardPage;
import io.melsaren.mvc.MvcResponse;
import io.melsaren.mvc.MvcServer;
import io.melsaren.springfabric.SpringFabric;

import java.io.IOException;

/**
 * The SpringFabric demo server: the status.read AXIS handler at /axis/status.read and a
 * dashboard page at / that shows its result.
 * Run main (port argument, default 8080), e.g. mvn -q compile exec:java -Dexec.mainClass=<this class>.
 */
public final class SpringFabricMvcDemoServer {
    private SpringFabricMvcDemoServer() {
    }

    public static MvcServer start(int port) throws IOException {
        StatusAxisHandler status = new StatusAxisHandler();
        MvcServer server = MvcServer.create(port)
                .get("/", request -> MvcResponse.page(new SpringFabricDashboardPage(status.handle(new StatusQuery("")))));
        SpringFabric.on(server).handle(status, request -> new StatusQuery(request.param("service")));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MvcServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Melsaren SpringFabric demo on http://localhost:" + server.port() + "/");
    }
}
