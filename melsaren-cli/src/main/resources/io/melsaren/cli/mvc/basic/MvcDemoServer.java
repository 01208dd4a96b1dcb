package app;

import app.controllers.StatusController;
import app.pages.MvcDashboardPage;
import app.services.GreetingService;
import io.melsaren.mvc.MvcResponse;
import io.melsaren.mvc.MvcServer;

import java.io.IOException;

/**
 * The MVC demo server: the dashboard page at / and the status endpoint at /api/status.
 * Run main (port argument, default 8080), e.g. mvn -q compile exec:java -Dexec.mainClass=<this class>.
 */
public final class MvcDemoServer {
    private MvcDemoServer() {
    }

    public static MvcServer start(int port) throws IOException {
        GreetingService greetings = new GreetingService();
        StatusController status = new StatusController(greetings);
        MvcServer server = MvcServer.create(port)
                .get("/", request -> MvcResponse.page(new MvcDashboardPage(greetings)))
                .get("/api/status", status::status);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MvcServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Melsaren MVC demo on http://localhost:" + server.port() + "/");
    }
}
