/*
 * Tests the rules behind packages and stores: rejections by the package validator, update
 * continuity of publisher and signing key, store trust levels, listing visibility and per-app
 * permission grants. Packages are built in subdirectories with PackageStoreCommandsTest.project
 * and run. Altered packages are made by reading entries with JvlPackageValidator.readEntries,
 * changing one entry and re-zipping with SystemAppsCommand.writeZip. Key stores, the runtime store
 * "rt" and the catalog "cat" exist only after earlier run calls in the same test create them.
 */
package io.melsaren.cli;

import static io.melsaren.cli.PackageStoreCommandsTest.APP;
import static io.melsaren.cli.PackageStoreCommandsTest.project;
import static io.melsaren.cli.PackageStoreCommandsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.RuntimeTestApps;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageValidator;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageStoreRulesTest {
  @TempDir
  Path cwd;

  /**
   * Builds a project in cwd/<dir> and writes its package beside it, returning the name relative to
   * cwd: packaged("v1", "1.0.0") gives "v1.jvlpkg".
   */
  private String packaged(String dir, String version) throws IOException {
    project(cwd.resolve(dir), version);
    run(cwd.resolve(dir), "package", "--output", "../" + dir + ".jvlpkg");
    return dir + ".jvlpkg";
  }

  /**
   * Puts one entry in place, keeps the old signature, re-zips to changed.jvlpkg (overwritten on
   * each call) and returns the validator's message; a package that validates fails the test.
   */
  private String validateChanged(String pkg, String entry, String content) {
    Map<String, byte[]> entries = new LinkedHashMap<>(JvlPackageValidator.readEntries(cwd.resolve(pkg)));
    entries.put(entry, content.getBytes(StandardCharsets.UTF_8));
    Path changed = cwd.resolve("changed.jvlpkg");
    SystemAppsCommand.writeZip(entries, changed);
    return assertThrows(JvlPackageException.class, () -> JvlPackageValidator.validate(changed)).getMessage();
  }

  /** The package re-signed with a hash-only signature of alg that claims keySha as its key. */
  private String claimingKey(String pkg, String alg, String keySha) {
    // A dev signature over the current payload hash is rewritten: the algorithm name is replaced
    // and a keySha256 field is inserted before payloadSha256. Output is "<alg>-<pkg>", such as
    // "JVL-SOFTID-SHA256-v2.jvlpkg".
    Map<String, byte[]> entries = new LinkedHashMap<>(JvlPackageValidator.readEntries(cwd.resolve(pkg)));
    String signature = Templates.jvlDevSignature("~developer", JvlPackageValidator.payloadSha256(entries))
        .replace("JVL-DEV-SHA256", alg).replace("\"payloadSha256\"", "\"keySha256\": \"" + keySha + "\", \"payloadSha256\"");
    entries.put("signature.jws", signature.getBytes(StandardCharsets.UTF_8));
    SystemAppsCommand.writeZip(entries, cwd.resolve(alg + "-" + pkg));
    return alg + "-" + pkg;
  }

  @Test
  void validatorRejectsUnsafeEntryNamesAWrongHashAndAnotherPublisher() throws IOException {
    String pkg = packaged("v1", "1.0.0");
    // Hash of the untouched entries, so the last check fails only on the publisher.
    String hash = JvlPackageValidator.payloadSha256(JvlPackageValidator.readEntries(cwd.resolve(pkg)));

    // Parent escape, absolute path, escape after a prefix, drive prefix and a colon inside a
    // segment.
    for (String name : List.of("../evil.js", "/etc/evil", "app/../../evil", "C:evil", "app/a:b")) {
      assertTrue(validateChanged(pkg, name, "x").startsWith("Unsafe package entry"), name);
    }
    // A well-formed hash that differs from the contents gives this exact message.
    assertEquals("signature.jws payloadSha256 does not match package contents",
        validateChanged(pkg, "signature.jws", Templates.jvlDevSignature("~developer", "0".repeat(64))));
    // Right hash, wrong publisher.
    assertTrue(validateChanged(pkg, "signature.jws", Templates.jvlDevSignature("~mallory", hash))
        .startsWith("signature.jws publisher must match manifest author SoftID"));
  }

  @Test
  void anUpdateMustComeFromTheSamePublisherAndKey() throws IOException {
    // Store and kind flags reused for signing with this key.
    String[] key = {"--store", "keys", "--kind", "publisher"};
    run(cwd, "softid", "bind", "~developer", "--kind", "publisher", "--store", "keys");
    String v1 = packaged("v1", "1.0.0");
    String signed = run(cwd, "sign", v1, key[0], key[1], key[2], key[3]);
    // Everything after the 11-character "keySha256: " label, trimmed.
    String keySha = signed.substring(signed.indexOf("keySha256: ") + 11).trim();
    // Signed with a real key, so no --dev-mode is needed.
    run(cwd, "install", v1, "--store", "rt");

    String v2 = packaged("v2", "1.1.0");
    // The installed version has a key, so a dev-signed update fails the key check even with
    // --dev-mode.
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "install", v2, "--store", "rt", "--dev-mode"))
        .getMessage().startsWith("Update signing key mismatch"));
    // Same publisher, but a new key store yields a different key, which also mismatches.
    run(cwd, "softid", "bind", "~developer", "--kind", "publisher", "--store", "other-keys");
    run(cwd, "sign", v2, "--store", "other-keys", "--kind", "publisher", "--output", "v2-other.jvlpkg");
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "install", "v2-other.jvlpkg", "--store", "rt"))
        .getMessage().startsWith("Update signing key mismatch"));
    // A hash-only signature is a development one, and the key it claims is no key.
    String claimed = claimingKey(v2, "JVL-SOFTID-SHA256", keySha);
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "install", claimed, "--store", "rt"))
        .getMessage().contains("development signature"));
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "install", claimed, "--store", "rt", "--dev-mode"))
        .getMessage().startsWith("Update signing key mismatch"));
    // Signing v2 in place with the original key store makes the update install.
    run(cwd, "sign", v2, key[0], key[1], key[2], key[3]);
    assertTrue(run(cwd, "install", v2, "--store", "rt").contains("Installed " + APP + " 1.1.0"));

    project(cwd.resolve("v3"), "1.2.0");
    Path manifest = cwd.resolve("v3/src/main/melsaren/package/manifest.json");
    // Swapping the author to "~mallory" fails on publisher even in dev mode.
    Files.writeString(manifest, Files.readString(manifest).replace("~developer", "~mallory"));
    run(cwd.resolve("v3"), "package", "--output", "../v3.jvlpkg");
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "install", "v3.jvlpkg", "--store", "rt", "--dev-mode"))
        .getMessage().startsWith("Update signature publisher mismatch"));
  }

  @Test
  void storeTrustLevelFollowsDeveloperLawOpenLogsAndCertification() throws IOException {
    project(cwd, "1.0.0");
    // No events: "quiet" has none, "logged" below has one.
    Files.writeString(cwd.resolve("src/main/melsaren/package/openlogs.policy.json"), "{\"events\":[]}");
    run(cwd, "package", "--output", "quiet.jvlpkg");
    // Same sources again; this copy keeps its development signature.
    run(cwd, "package", "--output", "unsigned.jvlpkg");
    run(cwd, "softid", "bind", "~developer", "--kind", "publisher", "--store", "keys");
    String signed = run(cwd, "sign", "quiet.jvlpkg", "--store", "keys", "--kind", "publisher");
    String keySha = signed.substring(signed.indexOf("keySha256: ") + 11).trim();
    Files.writeString(cwd.resolve("src/main/melsaren/package/openlogs.policy.json"), "{\"events\":[\"app.opened\"]}");
    run(cwd, "package", "--output", "logged.jvlpkg");

    // L1 is the base. A registered developer with a wrong key stays L1; the matching key with
    // --trusted gives L2; --audited-law gives L3, or L4 for the package with a logged event;
    // --nextera-certified gives L5.
    assertEquals("L1", trust("quiet.jvlpkg"));
    // A well-formed key hash that is not the signing key.
    run(cwd, "store", "developer", "register", "~developer", "--key-sha256", "f".repeat(64), "--trusted", "--catalog", "cat");
    assertEquals("L1", trust("quiet.jvlpkg"));
    run(cwd, "store", "developer", "register", "~developer", "--key-sha256", keySha, "--trusted", "--catalog", "cat");
    assertEquals("L2", trust("quiet.jvlpkg"));
    // A package without a signing key can't match the developer's key, nor can a claimed one.
    assertEquals("L1", trust("unsigned.jvlpkg"));
    assertEquals("L1", trust(claimingKey("unsigned.jvlpkg", "JVL-DEV-SHA256", keySha)));
    assertEquals("L3", trust("quiet.jvlpkg", "--audited-law"));
    assertEquals("L4", trust("logged.jvlpkg", "--audited-law"));
    assertEquals("L5", trust("quiet.jvlpkg", "--nextera-certified"));
  }

  @Test
  void theListingApiShowsPublicListingsAndTheLatestIsTheReleaseNotItsPreRelease() throws IOException {
    // The release outranks its pre-release, so show's first line is 1.1.0.
    run(cwd, "store", "publish", packaged("rc", "1.1.0-rc1"), "--catalog", "cat");
    run(cwd, "store", "publish", packaged("final", "1.1.0"), "--catalog", "cat");
    assertTrue(run(cwd, "store", "show", APP, "--catalog", "cat").startsWith(APP + " 1.1.0\n"));

    // --private keeps 1.2.0 out of the API output though it is the newest.
    run(cwd, "store", "publish", packaged("hidden", "1.2.0"), "--catalog", "cat", "--private");
    String api = run(cwd, "store", "api", "--catalog", "cat");
    assertTrue(api.contains("\"1.1.0\"") && !api.contains("1.2.0"), api);
  }

  /**
   * Publishes with --force so the same package can be published again, and reads the two
   * characters after the 7-character "trust: " label: "trust: L2" gives "L2".
   */
  private String trust(String pkg, String... flags) {
    String[] args = new String[6 + flags.length];
    System.arraycopy(new String[] {"store", "publish", pkg, "--catalog", "cat", "--force"}, 0, args, 0, 6);
    System.arraycopy(flags, 0, args, 6, flags.length);
    String out = run(cwd, args);
    return out.substring(out.indexOf("trust: ") + 7, out.indexOf("trust: ") + 9);
  }

  @Test
  void appsPermissionsGrantDenyAndNeedSpecialApprovalForBackgroundWork() throws IOException {
    // Installs demo.app 1.0.0 into "rt" declaring network and background.tasks, with a Law
    // document.
    RuntimeTestApps.install(cwd.resolve("rt"), "demo.app", List.of("network", "background.tasks"),
        "{\"id\":\"law.demo.app\",\"version\":\"1.0.0\",\"title\":\"Law\"}");
    String[] app = {"--store", "rt"};

    run(cwd, "apps", "permissions", "grant", "demo.app", "1.0.0", "network", app[0], app[1]);
    assertTrue(run(cwd, "apps", "permissions", "check", "demo.app", "1.0.0", "network", app[0], app[1]).contains("granted: true"));
    run(cwd, "apps", "permissions", "deny", "demo.app", "1.0.0", "network", app[0], app[1]);
    String denied = run(cwd, "apps", "permissions", "check", "demo.app", "1.0.0", "network", app[0], app[1]);
    // The check also reports who made the last change.
    assertTrue(denied.contains("granted: false") && denied.contains("lastChange: denied by ~local"), denied);

    // A permission the app never declared can't be granted.
    assertTrue(assertThrows(CliException.class,
        () -> run(cwd, "apps", "permissions", "grant", "demo.app", "1.0.0", "camera", app[0], app[1]))
        .getMessage().contains("does not declare permission: camera"));
    // background.tasks needs --special-approval; the next grant supplies it.
    assertTrue(assertThrows(CliException.class,
        () -> run(cwd, "apps", "permissions", "grant", "demo.app", "1.0.0", "background.tasks", app[0], app[1]))
        .getMessage().contains("requires special approval"));
    run(cwd, "apps", "permissions", "grant", "demo.app", "1.0.0", "background.tasks", "--special-approval", app[0], app[1]);
    assertTrue(run(cwd, "apps", "permissions", "list", "demo.app", "1.0.0", app[0], app[1])
        .contains("background.tasks granted=true"));
  }
}
