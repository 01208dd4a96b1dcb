/*
 * Tests the SoftID, TickAuth and developer-mode commands, plus the registry and grant manager used
 * directly. The run helper appends "--store rt" to every call, so all state lives under cwd/rt and
 * carries over between calls in one test. That is why the steps inside each test must run in
 * order. run captures standard output and picks the command class from the first word.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.identity.SoftIdKind;
import io.melsaren.runtime.identity.SoftIdRegistry;
import io.melsaren.runtime.json.Json;
import io.melsaren.runtime.tickauth.TickAuthException;
import io.melsaren.runtime.tickauth.TickAuthGrant;
import io.melsaren.runtime.tickauth.TickAuthManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdentityCommandsTest {
  @TempDir
  Path cwd;

  private String run(String... args) {
    List<String> all = new ArrayList<>(List.of(args));
    // Adds --store rt to every command, so commands in one test share the same store.
    all.addAll(List.of("--store", "rt"));
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output is captured so tests can assert on what a command prints.
    System.setOut(new PrintStream(out, true));
    try {
      Args parsed = new Args(all.toArray(String[]::new));
      switch (args[0]) {
        case "softid" -> SoftIdCommand.run(cwd, parsed);
        case "tickauth" -> TickAuthCommand.run(cwd, parsed);
        // Any first word other than softid or tickauth, including devmode, goes to
        // DeveloperModeCommand.
        default -> DeveloperModeCommand.run(cwd, parsed);
      }
    } finally {
      // Standard output is restored even when the command throws; the exception still reaches the
      // caller.
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void boundKeySignsAndVerifiesButATamperedPayloadOrRebindFails() {
    assertTrue(run("softid", "bind", "~avery", "--kind", "user").startsWith("Bound ~avery user to local-device"));
    // The trimmed output of sign is itself the signature, which verify takes back as --signature.
    String signature = run("softid", "sign", "~avery", "--kind", "user", "--payload", "hello").trim();

    assertEquals("Verified SoftID signature: true",
        run("softid", "verify", "--signature", signature, "--payload", "hello").trim());
    CliException tampered = assertThrows(CliException.class,
        () -> run("softid", "verify", "--signature", signature, "--payload", "hellO"));
    // A signature that does not match the payload ends with exit code 2.
    assertEquals(2, tampered.exitCode());
    // Binding again replaces the key, so the signature made with the old key no longer verifies.
    run("softid", "bind", "~avery", "--kind", "user");
    assertThrows(CliException.class, () -> run("softid", "verify", "--signature", signature, "--payload", "hello"));
    // A signature holding only the identity and no signature data is rejected.
    assertThrows(CliException.class, () -> run("softid", "verify", "--signature", "{\"softId\":\"~avery\"}", "--payload", "hello"));
  }

  @Test
  void developerIdentityModeNeedsABoundDeveloperKey() {
    run("softid", "register", "~developer", "--kind", "developer", "--trusted");
    // Registering an identity as trusted is not enough; developer mode needs a key bound to it.
    assertThrows(CliException.class, () -> run("softid", "developer", "enable", "~developer"));

    run("softid", "bind", "~developer", "--kind", "developer");
    String enabled = run("softid", "developer", "enable", "~developer", "--ttl", "10m");
    // Enabling developer mode issues a TickAuth grant, whose id starts with tick_.
    assertTrue(enabled.contains("grantId: tick_"), enabled);
    assertTrue(run("softid", "developer", "status", "--json").contains("\"currentDeveloperIdentity\":\"~developer\""));
    run("softid", "revoke", "~developer", "--kind", "developer");
    // Revoking the developer key also clears the current identity.
    assertTrue(run("softid", "current").contains("No current SoftID identity selected."));
  }

  @Test
  void recoveryTokenWorksOnceAndGuardianRecoveryNeedsTheThreshold() {
    run("softid", "bind", "~avery", "--kind", "user");
    var kit = Json.parseObject(run("softid", "recovery", "issue", "~avery", "--json"));
    String token = (String) kit.get("token");
    assertTrue(run("softid", "recovery", "use", "~avery", "--token", token).startsWith("Recovered ~avery user"));
    // A recovery token works once; using it a second time fails.
    assertThrows(CliException.class, () -> run("softid", "recovery", "use", "~avery", "--token", token));

    // Both guardians are added with a threshold of 2, so two distinct approvals are needed.
    run("softid", "guardian", "add", "~avery", "--guardian", "~family", "--threshold", "2");
    run("softid", "guardian", "add", "~avery", "--guardian", "~friend", "--threshold", "2");
    var request = Json.parseObject(run("softid", "guardian", "request", "~avery", "--json"));
    String id = (String) request.get("recoveryId");
    String guardianToken = (String) request.get("token");
    run("softid", "guardian", "approve", id, "--guardian", "~family");
    // A second approval from the same guardian does not count and is rejected.
    assertThrows(CliException.class, () -> run("softid", "guardian", "approve", id, "--guardian", "~family"));
    assertThrows(CliException.class, () -> run("softid", "guardian", "approve", id, "--guardian", "~stranger"));
    // One approval is below the threshold, so the guardian token is refused.
    assertThrows(CliException.class, () -> run("softid", "guardian", "use", id, "--token", guardianToken));
    run("softid", "guardian", "approve", id, "--guardian", "~friend");
    // The earlier single-use recovery token cannot complete a guardian recovery.
    assertThrows(CliException.class, () -> run("softid", "guardian", "use", id, "--token", token));
    assertTrue(run("softid", "guardian", "use", id, "--token", guardianToken).contains("with guardian approval"));
    // A guardian recovery can also be used only once.
    assertThrows(CliException.class, () -> run("softid", "guardian", "use", id, "--token", guardianToken));
  }

  @Test
  void registryKeepsItsOwnLedgerWithLowerCaseKeysAndRevocation() {
    SoftIdRegistry registry = SoftIdRegistry.at(cwd.resolve("rt"));
    // "~Dev" and "~dev" map to one entry, since identity keys are stored in lower case.
    registry.register("~Dev", SoftIdKind.DEVELOPER, "Dev", "ABCDEF", true, "", "");
    // Empty label and key arguments leave the earlier values in place.
    registry.register("~dev", SoftIdKind.DEVELOPER, "", "", true, "", "");
    String revokedId = registry.revoke("~dev", SoftIdKind.DEVELOPER, "", "").softId();

    assertEquals(cwd.resolve("rt/softid/registry.jsonl").toAbsolutePath().normalize(), registry.ledger());
    var latest = registry.find("~dev", SoftIdKind.DEVELOPER).orElseThrow();
    // The label keeps its case ("Dev") while the key hash is lower-cased ("ABCDEF" becomes
    // "abcdef").
    assertEquals(List.of("~dev", "Dev", "abcdef"), List.of(revokedId, latest.label(), latest.keySha256()));
    assertFalse(latest.active() || latest.trusted());
    // Two registrations and a revocation still give one listed entry.
    assertEquals(1, registry.list().size());
    // Only a developer entry exists for this id, so trusting it as a user fails.
    assertThrows(SoftIdException.class, () -> registry.trust("~dev", SoftIdKind.USER, "", ""));
  }

  @Test
  void tickAuthGrantVerifiesUntilRevoked() {
    String issued = run("tickauth", "issue", "~developer", "developer.mode", "--ttl", "30m");
    // The first output line is "Issued TickAuth grant <id>"; removing that prefix leaves the id.
    String id = issued.lines().findFirst().orElseThrow().replace("Issued TickAuth grant ", "");

    assertTrue(run("tickauth", "verify", id, "--scope", "developer.mode", "--subject", "~developer").startsWith("Verified TickAuth grant: true"));
    // A grant is bound to its scope; verifying it for another scope fails.
    assertThrows(CliException.class, () -> run("tickauth", "verify", id, "--scope", "other.scope"));
    assertEquals("Revoked TickAuth grant " + id, run("tickauth", "revoke", id).trim());
    CliException revoked = assertThrows(CliException.class, () -> run("tickauth", "verify", id));
    // Verifying a revoked grant ends with exit code 2, the same as a bad signature.
    assertEquals(2, revoked.exitCode());
    // Revoking a grant that is already revoked fails.
    assertThrows(CliException.class, () -> run("tickauth", "revoke", id));
    assertTrue(run("tickauth", "list").startsWith(id + " revoked"));
  }

  @Test
  void tickAuthGrantExpiresAndRefusesBadInput() throws Exception {
    TickAuthManager manager = TickAuthManager.at(cwd);
    TickAuthGrant grant = manager.issue("~developer", "developer.mode", Duration.ofMillis(300), "", "", "", "", "");
    assertTrue(manager.verify(grant.id(), "", ""));
    // Sleeping 400 ms outlasts the 300 ms lifetime.
    Thread.sleep(400);
    assertFalse(manager.verify(grant.id(), "", ""));
    // Status is computed from the time passed in, so an expired grant reads "expired" without
    // being revoked.
    assertEquals("expired", manager.list().get(0).status(java.time.OffsetDateTime.now()));

    // A zero lifetime is refused, as are a subject without the leading "~" and a scope containing
    // spaces.
    assertThrows(TickAuthException.class, () -> manager.issue("~developer", "developer.mode", Duration.ZERO, "", "", "", "", ""));
    assertThrows(TickAuthException.class, () -> manager.issue("developer", "developer.mode", Duration.ofMinutes(1), "", "", "", "", ""));
    assertThrows(TickAuthException.class, () -> manager.issue("~developer", "not a scope", Duration.ofMinutes(1), "", "", "", "", ""));
  }

  @Test
  void devModeEnableIssuesAGrantThatDisableRevokes() throws Exception {
    // Simulations are refused while developer mode is off.
    assertThrows(CliException.class, () -> run("devmode", "simulate", "offline", "on"));
    String enabled = run("devmode", "enable", "--subject", "~developer", "--ttl", "15m", "--app-id", "dev.melsaren.my_app");
    // The grant id is the part after "grantId: " on that line of the enable output.
    String id = enabled.lines().filter(line -> line.contains("grantId: ")).findFirst().orElseThrow().split(": ")[1];
    String status = run("devmode", "status");

    assertTrue(status.contains("Developer Mode: enabled") && status.contains("grantId: " + id), status);
    // The grant is an ordinary TickAuth grant in the shared store, so tickauth verify accepts it.
    assertTrue(run("tickauth", "verify", id, "--scope", "developer.mode").contains("true"));
    run("devmode", "simulate", "permission", "dev.melsaren.my_app", "camera", "denied");
    assertTrue(run("devmode", "status").contains("permissionSimulations: 1"));
    Files.createDirectories(cwd.resolve("rt/cache/dev.other.app"));
    // A blank app id is refused, and another app's cache folder is left in place.
    assertThrows(CliException.class, () -> run("devmode", "clear-cache", " "));
    assertTrue(Files.isDirectory(cwd.resolve("rt/cache/dev.other.app")));

    run("devmode", "disable");
    assertTrue(run("devmode", "status").contains("Developer Mode: disabled"));
    // Disabling developer mode revokes its grant.
    assertThrows(CliException.class, () -> run("tickauth", "verify", id));
    // A zero lifetime is refused for enable too.
    assertThrows(CliException.class, () -> run("devmode", "enable", "--ttl", "0s"));
  }
}
