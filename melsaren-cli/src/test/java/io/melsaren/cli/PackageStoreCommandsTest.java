/*
 * End-to-end tests that drive the package, sign, verify, install, store, apps, softid,
 * system-apps, law and permissions commands against a scratch project in a JUnit temporary
 * directory. `project` writes package sources and a page, and `run` hands the arguments to the
 * matching command handler while capturing what it prints. Tests assert on that text, on files
 * left on disk and on the CliException messages and exit codes. Steps within a test depend on
 * their order: a package must exist before it is signed, verified, installed or published, and
 * later calls read the key store, runtime store "rt" or catalog "cat" that earlier calls wrote.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.packages.JvlPackageValidator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageStoreCommandsTest {
  /**
   * App id written into the manifest, law and icon, and expected in package file names and runtime
   * store paths.
   */
  static final String APP = "dev.melsaren.my_app";

  @TempDir
  Path cwd;

  /** The package sources `create` writes for "my-app", plus the page that becomes app/index.html. */
  static void project(Path root, String version) throws IOException {
    // Creating the meta directory also creates the package directory above it.
    Path pkg = root.resolve("src/main/melsaren/package");
    Files.createDirectories(pkg.resolve("meta"));
    Files.createDirectories(root.resolve("src/main/resources"));
    // An empty JSON object is all the config these commands need here.
    Files.writeString(root.resolve("melsaren.config.json"), "{}");
    // The version is a parameter so one test can build a 1.0.0 and a 1.1.0 package; "~developer"
    // is the author SoftID that sign, install and store checks compare against.
    Files.writeString(pkg.resolve("manifest.json"),
        Templates.jvlPackageManifest(APP, "My App", version, "0.1.0", "~developer", "app/index.html"));
    Files.writeString(pkg.resolve("permissions.json"), Templates.jvlPermissions());
    Files.writeString(pkg.resolve("law.json"), Templates.jvlLaw(APP, "My App"));
    Files.writeString(pkg.resolve("openlogs.policy.json"), Templates.jvlOpenLogsPolicy());
    Files.writeString(pkg.resolve("meta/icon.visig.json"), Templates.jvlVisigIcon(APP, "My App"));
    // This page is what the package holds as app/index.html.
    Files.writeString(root.resolve("src/main/resources/index.html"), "<!doctype html><title>My App</title>");
  }

  /** Dispatches like Main.run and returns what the command printed. */
  static String run(Path cwd, String... args) {
    // Keep the real stream so the finally block restores it even when the command throws;
    // otherwise every later test would print into a dead buffer.
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush and UTF-8 here match the UTF-8 decode at the end, so non-ASCII output survives the
    // round trip.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      // Args receives the whole array, command word included.
      Args parsed = new Args(args);
      // The first word picks the handler; an unknown word throws IllegalArgumentException rather
      // than the CliException tests expect.
      switch (args[0]) {
        case "package" -> PackageCommand.packageProject(cwd, parsed);
        case "sign" -> PackageCommand.sign(cwd, parsed);
        case "verify" -> PackageCommand.verify(cwd, parsed);
        case "install" -> PackageCommand.install(cwd, parsed);
        case "store" -> StoreCommand.run(cwd, parsed);
        case "apps" -> AppsCommand.run(cwd, parsed);
        case "softid" -> SoftIdCommand.run(cwd, parsed);
        case "system-apps" -> SystemAppsCommand.run(cwd, parsed);
        case "law" -> PackageMetadataCommand.law(cwd, parsed);
        case "permissions" -> PackageMetadataCommand.permissions(cwd, parsed);
        default -> throw new IllegalArgumentException(args[0]);
      }
    } finally {
      System.setOut(original);
    }
    // Reached only when the command returns; on an exception the caller gets the exception and the
    // captured text is dropped.
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void packageSignAndVerifyAndAChangedByteFailsVerification() throws IOException {
    project(cwd, "1.0.0");
    // Default output path when no --output is given: target/melsaren/packages/<app
    // id>-<version>.jvlpkg.
    String pkg = "target/melsaren/packages/" + APP + "-1.0.0.jvlpkg";

    assertTrue(run(cwd, "package", "--publisher", "~developer").startsWith("Packaged " + APP + " 1.0.0 -> " + cwd.resolve(pkg)));
    assertTrue(JvlPackageValidator.readEntries(cwd.resolve(pkg)).containsKey("app/index.html"));
    // A second package run onto the existing file is refused, and the message points at --force.
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "package")).getMessage().contains("--force"));
    // An unsigned package carries the development hash signature.
    assertTrue(run(cwd, "verify", pkg).contains("signature: JVL-DEV-SHA256"));

    // Binding creates a publisher key in store "rt"; signing with it swaps in an Ed25519
    // signature, after which verify reports the key hash.
    run(cwd, "softid", "bind", "~developer", "--kind", "publisher", "--store", "rt");
    String signed = run(cwd, "sign", pkg, "--publisher", "~developer", "--store", "rt", "--kind", "publisher");
    assertTrue(signed.startsWith("Signed " + APP + " 1.0.0 as ~developer (JVL-SOFTID-ED25519)"), signed);
    assertTrue(run(cwd, "verify", pkg).contains("keySha256: "));

    // Copy into an ordered mutable map and clone the page so the entries read from disk stay
    // untouched.
    Map<String, byte[]> entries = new LinkedHashMap<>(JvlPackageValidator.readEntries(cwd.resolve(pkg)));
    byte[] page = entries.get("app/index.html").clone();
    // Flip the lowest bit of the first byte: '<' (0x3C) becomes '=' (0x3D).
    page[0] = (byte) (page[0] ^ 1);
    entries.put("app/index.html", page);
    // Re-zip with the old signature kept, so the recomputed payload hash no longer matches and
    // verify exits with code 2.
    SystemAppsCommand.writeZip(entries, cwd.resolve("changed.jvlpkg"));
    CliException changed = assertThrows(CliException.class, () -> run(cwd, "verify", "changed.jvlpkg"));
    assertEquals(2, changed.exitCode());
    assertTrue(changed.getMessage().contains("payloadSha256 does not match"), changed.getMessage());
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "verify", "missing.jvlpkg")).getMessage().contains("Package not found"));
  }

  @Test
  void aFailedPackageOrSignLeavesNoNewOrChangedPackage() throws IOException {
    project(cwd, "1.0.0");
    run(cwd, "package", "--output", "app.jvlpkg");
    byte[] good = Files.readAllBytes(cwd.resolve("app.jvlpkg"));
    // The key is bound for "~other" while the manifest author is "~developer", so signing must
    // fail.
    run(cwd, "softid", "bind", "~other", "--kind", "publisher", "--store", "rt");
    assertThrows(CliException.class, () -> run(cwd, "sign", "app.jvlpkg", "--publisher", "~other", "--store", "rt"));
    // The failed sign left the existing package byte-for-byte unchanged.
    assertArrayEquals(good, Files.readAllBytes(cwd.resolve("app.jvlpkg")));

    Path manifest = cwd.resolve("src/main/melsaren/package/manifest.json");
    // Changing the quoted "melsaren" value in the manifest makes packaging fail, and no output
    // file may be left behind.
    Files.writeString(manifest, Files.readString(manifest).replace("\"melsaren\"", "\"other\""));
    assertThrows(CliException.class, () -> run(cwd, "package", "--output", "bad.jvlpkg"));
    assertFalse(Files.exists(cwd.resolve("bad.jvlpkg")));
  }

  @Test
  void installOnADeviceRefusesADevelopmentSignatureWithoutDevMode() throws IOException {
    project(cwd, "1.0.0");
    run(cwd, "package", "--output", "app.jvlpkg");
    // Installing a dev-signed package into a store and onto a device must fail with the same
    // message.
    String store = assertThrows(CliException.class, () -> run(cwd, "install", "app.jvlpkg", "--store", "rt")).getMessage();
    assertEquals(store, assertThrows(CliException.class, () -> run(cwd, "install", "app.jvlpkg", "--device", "emulator")).getMessage());
  }

  @Test
  void installIntoAStoreAndManageTheAppWithApps() throws IOException {
    project(cwd, "1.0.0");
    run(cwd, "package");
    project(cwd.resolve("next"), "1.1.0");
    // The second project lives in "next" and writes its package to the parent, so both packages
    // sit in cwd.
    run(cwd.resolve("next"), "package", "--output", "../v2.jvlpkg");
    String pkg = "target/melsaren/packages/" + APP + "-1.0.0.jvlpkg";

    assertTrue(assertThrows(CliException.class, () -> run(cwd, "install", pkg, "--store", "rt"))
        .getMessage().contains("development signature"));
    // --dev-mode lets the development signature through; the app lands in rt/apps/<app
    // id>/<version>.
    String installed = run(cwd, "install", pkg, "--store", "rt", "--dev-mode");
    assertTrue(installed.contains("Installed " + APP + " 1.0.0 -> " + cwd.resolve("rt/apps/" + APP + "/1.0.0")), installed);
    assertTrue(run(cwd, "apps", "list", "--store", "rt").startsWith(APP + " 1.0.0"));
    assertEquals("Disabled " + APP + " 1.0.0", run(cwd, "apps", "disable", APP, "1.0.0", "--store", "rt").trim());
    assertEquals("Enabled " + APP + " 1.0.0", run(cwd, "apps", "enable", APP, "1.0.0", "--store", "rt").trim());
    assertTrue(run(cwd, "apps", "data", "quota", APP, "--store", "rt").startsWith(APP));
    assertTrue(run(cwd, "apps", "update", "v2.jvlpkg", "--dev-mode", "--store", "rt").contains("Updated " + APP + " 1.1.0"));
    // Rollback names the version to leave, then the version to return to.
    assertEquals("Rolled back " + APP + " 1.1.0 -> 1.0.0", run(cwd, "apps", "rollback", APP, "1.1.0", "1.0.0", "--store", "rt").trim());
    // Import format: tables, each with a name and records of id plus record object.
    Files.writeString(cwd.resolve("notes.json"), "{\"tables\":[{\"name\":\"notes\",\"records\":[{\"id\":\"n1\",\"record\":{\"text\":\"kept\"}}]}]}");
    run(cwd, "apps", "data", "import", APP, "notes.json", "--store", "rt");
    // Uninstalling 1.1.0 leaves 1.0.0 in place.
    assertEquals("Uninstalled " + APP + " 1.1.0", run(cwd, "apps", "uninstall", APP, "1.1.0", "--store", "rt").trim());
    // 1.0.0 is still installed, so the app's data stays.
    assertTrue(run(cwd, "apps", "data", "export", APP, "--store", "rt").contains("kept"));
    // Records an OTA event; the log check below expects it beside the earlier rollback event.
    run(cwd, "apps", "ota", "installed", "2.0.0", "--store", "rt");
    String logs = run(cwd, "apps", "openlogs", "--store", "rt");
    assertTrue(logs.contains("\"type\":\"app.rolledback\"") && logs.contains("\"type\":\"ota.update.installed\""), logs);
    // An unknown app id fails with a message naming it.
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "apps", "enable", "dev.melsaren.nope", "1.0.0", "--store", "rt"))
        .getMessage().contains("nope"));
  }

  @Test
  void publishBrowseInstallAndRetireInTheStore() throws IOException {
    project(cwd, "1.0.0");
    run(cwd, "package", "--output", "v1.jvlpkg");
    project(cwd.resolve("next"), "1.1.0");
    run(cwd.resolve("next"), "package", "--output", "../v2.jvlpkg");

    // Both --categories and --category are accepted; two versions in "tools" give the count 2
    // below.
    assertTrue(run(cwd, "store", "publish", "v1.jvlpkg", "--catalog", "cat", "--categories", "tools").startsWith("Published " + APP));
    run(cwd, "store", "publish", "v2.jvlpkg", "--catalog", "cat", "--category", "tools");
    assertEquals("tools 2", run(cwd, "store", "categories", "--catalog", "cat").trim());
    assertTrue(run(cwd, "store", "list", "--catalog", "cat").contains("publisher: ~developer"));
    // Lower-case "my app" still finds the listing named "My App".
    assertTrue(run(cwd, "store", "search", "my app", "--catalog", "cat").contains("name: My App"));
    assertTrue(run(cwd, "store", "show", APP, "--catalog", "cat").contains("signature: JVL-DEV-SHA256"));
    assertTrue(run(cwd, "store", "review", APP, "1.0.0", "--catalog", "cat").contains("signature: dev-signature-verified"));
    run(cwd, "store", "developer", "register", "~developer", "--label", "Dev", "--catalog", "cat");
    assertTrue(run(cwd, "store", "developer", APP, "--catalog", "cat").contains("developer: Dev"));
    // A downloaded package must still verify as the published one.
    run(cwd, "store", "download", APP, "1.0.0", "--output", "dl.jvlpkg", "--catalog", "cat");
    assertTrue(run(cwd, "verify", "dl.jvlpkg").startsWith("Verified " + APP + " 1.0.0"));

    // Shared flags go after the command words via concat; --runtime-store names the install
    // target, separate from --catalog.
    String[] where = {"--catalog", "cat", "--runtime-store", "rt", "--dev-mode"};
    assertTrue(run(cwd, concat(where, "store", "install", APP, "1.0.0")).contains("Installed " + APP + " 1.0.0"));
    // Update with no version takes 1.1.0 from the catalog.
    assertTrue(run(cwd, concat(where, "store", "update", APP)).contains("Updated " + APP + " 1.1.0"));
    run(cwd, concat(where, "store", "rollback", APP, "1.1.0", "1.0.0"));
    // After rolling back, 1.1.0 is still listed in the runtime store.
    assertTrue(run(cwd, "apps", "list", "--store", "rt").contains(APP + " 1.1.0"));
    run(cwd, "store", "rate", APP, "1.0.0", "--stars", "5", "--catalog", "cat");
    run(cwd, "store", "report", APP, "1.0.0", "--reason", "crashes", "--catalog", "cat");
    // One rating line only: the report did not add to ratings.jsonl.
    assertEquals(1, Files.readAllLines(cwd.resolve("cat/ratings.jsonl")).size());
    // Removing 1.1.0 makes show for that version fail as not published.
    assertEquals("Removed " + APP + " 1.1.0", run(cwd, "store", "remove", APP, "1.1.0", "--catalog", "cat").trim());
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "store", "show", APP, "1.1.0", "--catalog", "cat"))
        .getMessage().contains("not published"));
  }

  @Test
  void systemAppsAndTheLawAndPermissionChecks() throws IOException {
    project(cwd, "1.0.0");
    // Lists short names mapped to app ids and titles.
    assertTrue(run(cwd, "system-apps", "list").contains("tasks -> one.nextera.tasks (Tasks)"));
    // Writes sys/<app id>-<version>.jvlpkg, which the Law check below reads.
    assertTrue(run(cwd, "system-apps", "package", "--app", "tasks", "--output", "sys")
        .startsWith("Packaged system app one.nextera.tasks 1.0.0"));

    // With no argument, law validate reads the project's own law.json; with a package path it
    // reads that package's Law.
    assertTrue(run(cwd, "law", "validate").startsWith("Validated Law: law." + APP));
    assertTrue(run(cwd, "law", "validate", "sys/one.nextera.tasks-1.0.0.jvlpkg").startsWith("Validated Law: law.one.nextera.tasks"));
    assertTrue(run(cwd, "permissions", "check").contains("storage.local: risk="));
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "law", "validate", "missing.json"))
        .getMessage().startsWith("Metadata source not found"));
  }

  /**
   * Head words come first in the result even though they are the second parameter, since varargs
   * must be last: concat({"--catalog","cat"}, "store","list") gives
   * {"store","list","--catalog","cat"}.
   */
  private static String[] concat(String[] tail, String... head) {
    String[] all = new String[head.length + tail.length];
    System.arraycopy(head, 0, all, 0, head.length);
    System.arraycopy(tail, 0, all, head.length, tail.length);
    return all;
  }
}
