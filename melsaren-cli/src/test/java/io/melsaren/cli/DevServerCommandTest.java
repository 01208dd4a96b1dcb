/*
 * Tests the dev server and the route-scanning helpers behind it. Server tests start DevCommand.run
 * on a daemon thread with background, poll it through get until it answers, and stop it in a
 * finally block so a failed assertion never leaves a server running. Most tests first build a
 * project in the JUnit temp dir through app(). The other tests call buildRoutesJson, the
 * keep-alive extractors and snapshot/rescan directly, with no server. DevToolsCommandTest reuses
 * the static helpers freePort, background, get and stop through static imports.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevServerCommandTest {
  @TempDir
  Path cwd;

  /**
   * Binding port 0 makes the OS pick an unused port; the socket is closed before the number is
   * returned. Nothing holds the port until the server binds it, so it is only likely, not certain,
   * to still be free.
   */
  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Runs a blocking server command on a daemon thread; interrupting the thread stops it. */
  static Thread background(Runnable command) {
    Thread thread = new Thread(command);
    // A daemon thread does not keep the JVM alive if a server never returns.
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /**
   * Connection failures while the server starts are retried, but any HTTP status, 404 included, is
   * returned at once. Attempts 0 through 101 are made, with a 100 ms sleep after every failure but
   * the last, so a server gets roughly ten seconds to come up before the last IOException is
   * rethrown.
   */
  static HttpResponse<String> get(int port, String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build();
    for (int attempt = 0; ; attempt++) {
      try {
        // A new client is built on each attempt.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      } catch (IOException notYetUp) {
        if (attempt > 100) {
          throw notYetUp;
        }
        Thread.sleep(100);
      }
    }
  }

  static void stop(Thread server) throws InterruptedException {
    server.interrupt();
    // Waits at most five seconds; the assertion then fails the test if the server ignored the
    // interrupt, instead of leaking a running thread.
    server.join(5000);
    assertFalse(server.isAlive());
  }

  /**
   * Creates an app named my-app with source package app inside the temp dir and returns its root.
   */
  private Path app() {
    CreateCommand.run(cwd, new Args(new String[] {"create", "my-app", "--package", "app"}));
    return cwd.resolve("my-app");
  }

  @Test
  void devServesIndexWithRoutesThePageTemplateAndTheRuntime() throws Exception {
    Path root = app();
    // A build's copy of a page is older than its source; what only the build holds is still served.
    write(root.resolve("target/melsaren/web/app/pages/HomePage.html"), "<p>built</p>");
    write(root.resolve("target/melsaren/web/build.json"), "{}");
    int port = freePort();
    Thread server = background(() -> DevCommand.run(root, new Args(new String[] {"dev", "--port", String.valueOf(port), "--no-open"})));
    try {
      String index = get(port, "/").body();
      // The page embeds a boot object with the mode, the source package and the scanned routes,
      // starting with the root route for HomePage.
      assertTrue(index.contains("window.__MELSAREN_BOOT__ = {\"mode\":\"web\",\"sourcePackage\":\"app\",\"routes\":[{\"path\":\"/\",\"page\":\"HomePage\""));
      // Components take part in the same boot data, each with its tag name, page class and
      // template path.
      assertTrue(index.contains("{\"component\":\"demo-metric-card\",\"page\":\"DemoMetricCard\",\"template\":\"app/components/DemoMetricCard.html\""));
      assertTrue(index.contains("/__melsaren/reload"));
      // The served page holds the source template, not the built "<p>built</p>" copy, so the newer
      // source wins over the build.
      assertTrue(get(port, "/app/pages/HomePage.html").body().contains("<j-page"));
      // build.json exists only under target, so it can only have come from the build output.
      assertEquals("{}", get(port, "/build.json").body());
      HttpResponse<String> runtime = get(port, "/melsaren-runtime.js");
      // The runtime script must have a JavaScript content type for a browser to run it as a
      // script.
      assertTrue(runtime.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript"));
      assertTrue(runtime.body().contains("__MELSAREN_BOOT__"));
      assertEquals(404, get(port, "/missing.css").statusCode());
    } finally {
      stop(server);
    }
  }

  @Test
  void thePwaModeLinksItsManifestAndRegistersItsWorker() throws Exception {
    Path root = app();
    ModeCommand.run(root, new Args(new String[] {"mode", "add", "pwa"}));
    int port = freePort();
    Thread server = background(() -> DevCommand.run(root, new Args(new String[] {"dev", "--mode", "pwa", "--port", String.valueOf(port), "--no-open"})));
    try {
      String index = get(port, "/").body();
      // The manifest link must sit right before the closing head tag, with this exact indentation.
      assertTrue(index.contains("<link rel=\"manifest\" href=\"/manifest.webmanifest\" />\n  </head>"));
      assertTrue(index.contains("navigator.serviceWorker.register('/service-worker.js')"));
    } finally {
      stop(server);
    }
  }

  @Test
  void checkReportsAndAPortInUseIsRefused() throws Exception {
    Path root = app();
    // Holding a loopback socket for the whole block keeps this port taken while both dev runs try
    // it.
    try (ServerSocket taken = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
      String port = String.valueOf(taken.getLocalPort());
      CliException check = assertThrows(CliException.class,
          () -> DevCommand.run(root, new Args(new String[] {"dev", "--check", "--port", port})));
      assertEquals("Dev check failed: port " + port + " is already in use.", check.getMessage());
      CliException serve = assertThrows(CliException.class,
          () -> DevCommand.run(root, new Args(new String[] {"dev", "--port", port, "--no-open"})));
      assertTrue(serve.getMessage().startsWith("Port " + port + " is already in use."));
    }
    // With a free port the check completes without throwing.
    DevCommand.run(root, new Args(new String[] {"dev", "--check", "--port", String.valueOf(freePort())}));
    // The ios mode is rejected because app() never adds it.
    assertThrows(CliException.class, () -> DevCommand.run(root, new Args(new String[] {"dev", "--check", "--mode", "ios"})));
  }

  @Test
  void routesJsonReadsRouterBootModuleRoutesAndKeepAlive() throws Exception {
    Path java = cwd.resolve("src/main/java");
    // The first route is commented out in the source; it does not appear in the expected output,
    // so commented lines are not read.
    write(java.resolve("app/boot/RouterBoot.java"), """
        public final class RouterBoot implements MelsarenBoot {
          public void boot(MelsarenApp app) {
            // app.route("/old", OldPage.class);
            app.route("/", HomePage.class, "MainLayout");
            app.route("users/:id", app.pages.UserPage.class, "MainLayout", true);
            app.moduleRoute("billing", "/billing", InvoicesPage.class, "AdminLayout");
            app.notFound(NotFoundPage.class);
          }
        }
        """);
    // This module folder uses an underscore; the expected output lists its routes under the
    // hyphenated module name billing-admin.
    write(java.resolve("app/modules/billing_admin/BillingAdminRoutes.java"), """
        List.of(ModuleRoute.builder("reports", "/reports", ReportsPage.class).nav("Reports", "", 1).layout("AdminLayout").build(),
            ModuleRoute.builder("settings", "settings", SettingsPage.class).build());
        """);
    write(java.resolve("app/pages/HomePage.java"), "public final class HomePage {}");
    // The annotations mark SettingsPage as kept alive and also register it as the component named
    // settings.
    write(java.resolve("app/pages/SettingsPage.java"), "@KeepAlive(max = 2)\n@Component(\"settings\")\npublic final class SettingsPage {}");
    write(cwd.resolve("src/main/resources/app/pages/HomePage.jvl"), "<template><p>Home</p></template>");

    // Expected output shows the rules: a path gets a leading slash, as "users/:id" becomes
    // "/users/:id"; a qualified class keeps only its simple name; a fourth argument of true sets
    // keepAlive. A template is the .jvl path when one exists under src/main/resources, else the
    // .html beside a Java source that was found, else a bare Page.html. source appears only when
    // the page's Java file exists. The not-found route has no path, and component entries come
    // last.
    assertEquals("["
        + "{\"path\":\"/\",\"page\":\"HomePage\",\"layout\":\"MainLayout\",\"module\":\"\",\"keepAlive\":false,\"template\":\"app/pages/HomePage.jvl\",\"source\":\"app/pages/HomePage.java\"},"
        + "{\"path\":\"/users/:id\",\"page\":\"UserPage\",\"layout\":\"MainLayout\",\"module\":\"\",\"keepAlive\":true,\"template\":\"UserPage.html\"},"
        + "{\"path\":\"/billing\",\"page\":\"InvoicesPage\",\"layout\":\"AdminLayout\",\"module\":\"billing\",\"keepAlive\":false,\"template\":\"InvoicesPage.html\"},"
        + "{\"path\":\"/reports\",\"page\":\"ReportsPage\",\"layout\":\"AdminLayout\",\"module\":\"billing-admin\",\"keepAlive\":false,\"template\":\"ReportsPage.html\"},"
        + "{\"path\":\"/settings\",\"page\":\"SettingsPage\",\"layout\":\"\",\"module\":\"billing-admin\",\"keepAlive\":true,\"template\":\"app/pages/SettingsPage.html\",\"source\":\"app/pages/SettingsPage.java\"},"
        + "{\"notFound\":true,\"page\":\"NotFoundPage\",\"layout\":\"\",\"module\":\"\",\"template\":\"NotFoundPage.html\"},"
        + "{\"component\":\"settings\",\"page\":\"SettingsPage\",\"template\":\"app/pages/SettingsPage.html\",\"source\":\"app/pages/SettingsPage.java\"}]",
        DevCommand.buildRoutesJson(java));
    // A source root that does not exist yields an empty array rather than an error.
    assertEquals("[]", DevCommand.buildRoutesJson(cwd.resolve("missing")));
  }

  @Test
  void aRouteTakesThePageClassItsFileImports() {
    // The workspace template has a UsersPage in app/pages and one in app/modules/users/pages.
    CreateCommand.run(cwd, new Args(new String[] {"create", "ws", "--package", "app", "--template", "workspace"}));
    String routes = DevCommand.buildRoutesJson(cwd.resolve("ws/src/main/java"));
    // Two routes with the same page name get different templates, so each route resolves the class
    // its own file refers to.
    assertTrue(routes.contains("{\"path\":\"/users\",\"page\":\"UsersPage\",\"layout\":\"\",\"module\":\"\",\"keepAlive\":false,\"template\":\"app/pages/UsersPage.html\""));
    assertTrue(routes.contains("\"module\":\"users\",\"keepAlive\":false,\"template\":\"app/modules/users/pages/UsersPage.html\""));
  }

  @Test
  void routesOfADisabledModuleAreLeftOutUntilItIsEnabled() {
    Path root = app();
    // A newly generated module starts disabled, so its /billing route is left out.
    GenerateCommand.run(root, new Args(new String[] {"generate", "module", "Billing"}));
    assertFalse(DevCommand.buildRoutesJson(root.resolve("src/main/java")).contains("{\"path\":\"/billing\""));
    ModuleCommand.run(root, new Args(new String[] {"module", "enable", "billing"}));
    assertTrue(DevCommand.buildRoutesJson(root.resolve("src/main/java")).contains("{\"path\":\"/billing\""));
  }

  @Test
  void keepAliveComesFromTheRouterBlock() {
    // The router block is formatted JSON with spaces and newlines; the keep-alive array comes back
    // compacted.
    String block = "{\n    \"mode\": \"history\",\n    \"keepAlive\": [\"/\", \"/settings\"],\n    \"keepAliveMax\": 3\n  }";
    assertEquals("[\"/\",\"/settings\"]", DevCommand.extractKeepAliveJson(block));
    assertEquals(3, DevCommand.extractKeepAliveMax(block));
    // When the block has no keepAlive entry, the array is empty and the max is -1.
    assertEquals("[]", DevCommand.extractKeepAliveJson(Templates.routerJson("history", false)));
    assertEquals(-1, DevCommand.extractKeepAliveMax(Templates.routerJson("history", false)));
  }

  @Test
  void hotReloadRecompilesAChangedJvlOnce() throws Exception {
    Path jvl = cwd.resolve("src/main/resources/app/pages/HomePage.jvl");
    Path html = jvl.resolveSibling("HomePage.html");
    write(jvl, "<template><p>One</p></template>");
    // Records the last-modified time of each watched file, keyed by path.
    Map<Path, Long> seen = DevCommand.snapshot(cwd);
    // Nothing changed since the snapshot, so rescan reports no change.
    assertFalse(DevCommand.rescan(cwd, seen));

    write(jvl, "<template><p>Two</p></template>");
    // Moving the timestamp two seconds past the recorded one makes the change visible even on file
    // systems with coarse timestamps.
    Files.setLastModifiedTime(jvl, FileTime.fromMillis(seen.get(jvl) + 2000));
    // rescan detects the newer .jvl and compiles it into the sibling .html; it also updates seen.
    assertTrue(DevCommand.rescan(cwd, seen));
    assertTrue(Files.readString(html).contains("<p>Two</p>"));
    // The .html it just wrote is no further change.
    assertFalse(DevCommand.rescan(cwd, seen));
  }

  private static void write(Path file, String text) throws IOException {
    // Creates missing parent folders so tests can write files deep in a fresh temp dir.
    Files.createDirectories(file.getParent());
    Files.writeString(file, text);
  }
}
