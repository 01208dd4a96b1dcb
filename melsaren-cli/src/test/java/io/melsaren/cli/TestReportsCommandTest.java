/*
 * Drives the test command's subcommands: checklist, performance, offline and the app test
 * pipeline. run captures standard output, pkg writes a small zip package into cwd, and statuses
 * turns a report's metrics array into an id-to-status map. The offline tests vary only the
 * permissions.json inside the package and compare the metric statuses that result. The app tests
 * write melsaren.config.json and pass skip flags so that only the smoke step runs, then place the
 * smoke script either in cwd/scripts or in a checkout found through the melsaren.launcher system
 * property.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.json.Json;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestReportsCommandTest {
  @TempDir
  Path cwd;

  /**
   * Restores System.out in finally, so a CliException from TestCommand reaches assertThrows
   * without leaving output redirected.
   */
  private String run(String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      TestCommand.run(cwd, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  /**
   * Writes a zip named name into cwd with three entries, where only permissions.json changes
   * between tests. Map.of has no fixed iteration order, so entry order inside the archive can
   * vary. Try-with-resources closes the zip stream first, which writes the central directory
   * before the path is returned.
   */
  private Path pkg(String name, String permissionsJson) throws Exception {
    Path file = cwd.resolve(name);
    try (OutputStream stream = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(stream)) {
      Map<String, String> entries = Map.of(
          "manifest.json", "{\"id\":\"demo.offline\",\"entry\":\"app/index.html\",\"author\":{\"name\":\"x\"}}",
          "permissions.json", permissionsJson,
          "app/index.html", "<p>hi</p>");
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return file;
  }

  /** Metric id to status id of an offline report in JSON. */
  private static Map<String, String> statuses(String json) {
    Map<String, String> result = new HashMap<>();
    // arrayField takes the raw "metrics" array, objectArray splits it into object strings, and
    // each one is read for id and status. A repeated id keeps its last status.
    for (String metric : Json.objectArray(Json.arrayField(json, "metrics"))) {
      result.put(Json.string(metric, "id"), Json.string(metric, "status"));
    }
    return result;
  }

  @Test
  void checklistWritesJsonToTheOutputFile() throws Exception {
    String out = run("test", "checklist", "--json", "--output", "phase19.json");

    // trim drops the trailing newline of the printed line, leaving just the confirmation and the
    // path resolved against cwd.
    assertEquals("Wrote MelsarenOS Phase 19 testing checklist -> " + cwd.resolve("phase19.json"), out.trim());
    String json = Files.readString(cwd.resolve("phase19.json"));
    assertEquals(Json.parseObject("{\"total\":39,\"automated\":21,\"manual\":18}"), Json.parseObject(json).get("summary"));
  }

  @Test
  void performanceWithBridgeSmokeMeasuresTheBridge() {
    String out = run("test", "performance", "--bridge-smoke", "--json");

    // With --bridge-smoke the expected summary is 13 metrics: 10 pass, 3 pending and none failing.
    assertEquals(Json.parseObject("{\"total\":13,\"pass\":10,\"pending\":3,\"fail\":0}"), Json.parseObject(out.trim()).get("summary"));
  }

  @Test
  void offlineReportsPackageAndStoreMetrics() throws Exception {
    // The package's only permission is network, declared optional. In this run every one of the 11
    // metrics is expected to pass.
    Path optional = pkg("optional.jvlpkg", "{\"permissions\":[{\"name\":\"network\",\"required\":false}]}");

    String json = run("test", "offline", "--package", "optional.jvlpkg", "--store", "st", "--json").trim();

    assertEquals("demo.offline", Json.string(json, "appId"));
    // packageFile is reported as the path resolved against cwd, the same one pkg returned.
    assertEquals(optional.toString(), Json.string(json, "packageFile"));
    Map<String, String> status = statuses(json);
    assertEquals(11, status.size());
    assertTrue(status.values().stream().allMatch("pass"::equals), status.toString());
    // The run also leaves a directory under the store's cache, named after the app id read from
    // the manifest.
    assertTrue(Files.isDirectory(cwd.resolve("st/cache/demo.offline")));
  }

  @Test
  void offlineMetricStatusFollowsThePackage() throws Exception {
    // Same package as before except that network is required, which is expected to fail
    // no-mandatory-cloud-dependency while local-assets still passes.
    pkg("online.jvlpkg", "{\"permissions\":[{\"name\":\"network\",\"required\":true}]}");
    // A file with the package extension that is not a zip, used to drive local-assets to fail.
    Files.writeString(cwd.resolve("broken.jvlpkg"), "not a zip");

    Map<String, String> online = statuses(run("test", "offline", "--package", "online.jvlpkg", "--store", "st", "--json"));
    // With no --package the package-based metrics are reported as pending rather than pass or
    // fail.
    Map<String, String> none = statuses(run("test", "offline", "--store", "st", "--json"));
    Map<String, String> broken = statuses(run("test", "offline", "--package", "broken.jvlpkg", "--store", "st", "--app-id", "demo.x", "--json"));

    assertEquals("pass", online.get("local-assets"));
    assertEquals("fail", online.get("no-mandatory-cloud-dependency"));
    assertEquals("pending", none.get("local-assets"));
    assertEquals("pending", none.get("no-mandatory-cloud-dependency"));
    assertEquals("fail", broken.get("local-assets"));
    // Without --package, the app id notes alone makes the run throw, and the message has to name
    // the id.
    CliException error = assertThrows(CliException.class, () -> run("test", "offline", "--store", "st", "--app-id", "notes"));
    assertTrue(error.getMessage().contains("notes"), error.getMessage());
  }

  @Test
  void appTestsStopAtTheFirstFailingStepWithItsExitCode() throws Exception {
    Files.writeString(cwd.resolve("melsaren.config.json"), "{}");
    // With no scripts/smoke-test.sh in cwd and no launcher property set, the smoke step fails
    // before it runs anything.
    CliException missing = assertThrows(CliException.class, () -> run("test", "--skip-maven", "--skip-jvl", "--skip-runtime", "--smoke"));
    assertTrue(missing.getMessage().startsWith("No smoke test script"), missing.getMessage());

    Files.createDirectories(cwd.resolve("scripts"));
    // The script prints and exits with 3. That code becomes both the CliException exit code and
    // the text of its message.
    Files.writeString(cwd.resolve("scripts/smoke-test.sh"), "echo smoke; exit 3\n");
    CliException failed = assertThrows(CliException.class, () -> run("test", "--skip-maven", "--skip-jvl", "--skip-runtime", "--smoke"));
    assertEquals(3, failed.exitCode());
    assertEquals("Smoke test failed with exit code 3", failed.getMessage());
  }

  @Test
  void appTestsRunTheCheckoutSmokeScriptFoundFromTheLauncher() throws Exception {
    Files.writeString(cwd.resolve("melsaren.config.json"), "{}");
    // getParent of checkout/melsaren-cli is checkout. The pom.xml written there, beside the
    // melsaren-cli directory, gives the checkout layout that the launcher-based lookup expects.
    Path checkout = Files.createDirectories(cwd.resolve("checkout/melsaren-cli")).getParent();
    Files.writeString(checkout.resolve("pom.xml"), "");
    Files.writeString(Files.createDirectories(checkout.resolve("scripts")).resolve("smoke-test.sh"), "touch smoke-ran\n");
    // Only the location of bin/melsaren is used, because the file is never created. The property
    // is JVM-wide, so it is cleared in finally to keep other tests from finding this checkout.
    System.setProperty("melsaren.launcher", checkout.resolve("bin/melsaren").toString());
    try {
      run("test", "--skip-maven", "--skip-jvl", "--skip-runtime", "--smoke");
    } finally {
      System.clearProperty("melsaren.launcher");
    }
    // touch uses a relative path, so smoke-ran appearing in cwd shows the checkout script ran with
    // cwd as its working directory.
    assertTrue(Files.exists(cwd.resolve("smoke-ran")));
  }
}
