/*
 * Tests the top-level dispatcher: help and version output, unknown command words, aliases that
 * reach their commands, and runtime errors that surface as CliException. Each call goes through
 * run, which captures standard output from Main.run. Demo subcommands are checked to reject bad
 * input before they write any files.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
  @TempDir
  Path cwd;

  /**
   * Captures what Main.run prints and restores standard output even if the command throws.
   */
  private static String run(Path dir, String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      Main.run(dir, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void helpAndVersion() {
    // Running with no arguments prints the same help text as --help.
    String help = run(cwd);
    assertTrue(help.startsWith("Melsaren CLI " + Main.version()), help);
    assertTrue(help.contains("melsaren create <app-name>") && help.contains("Examples:"), help);
    assertEquals(help, run(cwd, "--help"));
    // Each of the three spellings prints only the name and version.
    for (String flag : new String[] {"version", "--version", "-v"}) {
      assertEquals("Melsaren " + Main.version(), run(cwd, flag).trim());
    }
  }

  @Test
  void unknownCommandFailsWithTheWordEchoed() {
    CliException e = assertThrows(CliException.class, () -> run(cwd, "deploy"));
    assertEquals("Unknown command 'deploy'. Run: melsaren --help", e.getMessage());
    assertNotEquals(0, e.exitCode());
    // A help flag with more arguments is dispatched as a command word, not printed as help.
    assertEquals("Unknown command '--help'. Run: melsaren --help",
        assertThrows(CliException.class, () -> run(cwd, "--help", "now")).getMessage());
  }

  @Test
  void aliasesReachTheirCommands() throws Exception {
    run(cwd, "new", "my-app", "--package", "app");
    Path app = cwd.resolve("my-app");
    // Aliases are run from inside the new app's folder: new creates it, g generates, and so on.
    run(app, "g", "page", "Dashboard");
    assertTrue(Files.exists(app.resolve("src/main/java/app/pages/DashboardPage.java")));
    run(app, "screenshot", "generate", "--sizes", "phone", "--routes", "/");
    assertTrue(Files.exists(app.resolve("src/main/melsaren/package/meta/screenshots/phone-home.svg")));
    // The package made here is the input that publish copies into the local catalog folder.
    run(app, "package", "--output", "app.jvlpkg");
    assertTrue(run(app, "publish", "app.jvlpkg", "--catalog", "cat").startsWith("Published dev.melsaren.my_app 1.0.0"));
    assertTrue(Files.exists(app.resolve("cat/packages/dev.melsaren.my_app/1.0.0/dev.melsaren.my_app-1.0.0.jvlpkg")));
    assertTrue(run(app, "developer-mode", "status", "--store", "rt").startsWith("Developer Mode: disabled"));
    assertTrue(run(app, "javelleflow", "--help").startsWith("MelsarenFlow"));
  }

  @Test
  void runtimeFailuresReachTheUserAsCliErrors() {
    // A sender without the leading "~" is refused by the runtime, and the message reaches the user
    // as a CLI error.
    assertTrue(assertThrows(CliException.class, () -> run(cwd, "whisper", "send", "--from", "avery", "--to", "~team", "--body", "hi"))
        .getMessage().startsWith("SoftID must look like"));
    assertEquals("Invalid assistant app id: bad id", assertThrows(CliException.class,
        () -> run(cwd, "ai", "law", "--app-id", "bad id", "--name", "Notes")).getMessage());
  }

  @Test
  void demoQuoriumAndAndroidDemosRefuseBadInputBeforeWriting() throws Exception {
    assertTrue(run(cwd, "demo", "list").contains("all -> spa, pwa, ssr"));
    Path foreign = Files.createDirectories(cwd.resolve("foreign"));
    // An existing folder that is not a Melsaren app is refused as the quorium demo target.
    CliException quorium = assertThrows(CliException.class,
        () -> run(cwd, "quorium", "demo", "--app-dir", foreign.toString(), "--no-run"));
    assertTrue(quorium.getMessage().contains("exists but is not a Melsaren app"), quorium.getMessage());
    CliException android = assertThrows(CliException.class,
        () -> run(cwd, "android", "demo", "--app-dir", "apk", "--sample", "nope"));
    assertEquals("Unknown --sample 'nope'. Run: melsaren create --list-templates", android.getMessage());
    // The unknown sample is refused before the apk folder is created.
    assertFalse(Files.exists(cwd.resolve("apk")));
  }
}
