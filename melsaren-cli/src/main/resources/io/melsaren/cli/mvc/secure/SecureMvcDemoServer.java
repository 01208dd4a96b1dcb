package app;

import app.controllers.AuthController;
import app.services.SecurityService;
import io.melsaren.mvc.MvcResponse;
import io.melsaren.mvc.MvcServer;

import java.io.IOException;

/**
 * The secure MVC demo server: a sign-in form, a dashboard for signed-in users and /api/me.
 * Run main (port argument, default 8080), e.g. mvn -q compile exec:java -Dexec.mainClass=<this class>.
 */
public final class SecureMvcDemoServer {
    private SecureMvcDemoServer() {
    }

    public static MvcServer start(int port) throws IOException {
        AuthController auth = new AuthController(new SecurityService());
        MvcServer server = MvcServer.create(port)
                .get("/", request -> MvcResponse.redirect("/dashboard"))
                .get("/login", auth::loginPage)
                .post("/login", auth::login)
                .post("/logout", auth::logout)
                .get("/dashboard", auth::dashboard)
                .get("/api/me", auth::me);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        MvcServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Melsaren secure MVC demo on http://localhost:" + server.port() + "/");
    }
}
