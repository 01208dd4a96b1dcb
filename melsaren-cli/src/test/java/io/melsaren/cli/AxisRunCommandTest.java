/*
 * Tests axis run against a runtime store in the temporary directory. A valid note.create request
 * is stored in the app's local database and leaves four log events. A request that lacks content
 * or lacks its intent fails with a CliException carrying the axis error code and message.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.RuntimeTestApps;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AxisRunCommandTest {
  @TempDir
  Path cwd;

  private String run(String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      AxisCommand.run(cwd, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void runStoresANoteAndLogsTheIntent() throws Exception {
    // Installs demo.notes with storage.local and a law document into rt, so the intent has an app
    // to write into.
    RuntimeTestApps.install(cwd.resolve("rt"), "demo.notes", List.of("storage.local"), "{\"id\":\"law.demo\",\"version\":\"1.0.0\",\"title\":\"Law\"}");
    Files.writeString(cwd.resolve("note.json"), """
        {"id": "req1", "intent": "note.create",
         "args": {"appId": "demo.notes", "id": "n1", "title": "Hello", "body": "first note"}}
        """);

    String out = run("axis", "run", "note.json", "--store", "rt", "--actor", "~avery");

    // Only the start of the response is checked, so fields after the note id can change without
    // failing the test.
    assertTrue(out.startsWith("{\"id\":\"req1\",\"ok\":true,\"intent\":\"note.create\",\"result\":{\"stored\":true,\"id\":\"n1\""), out);
    // The stored record holds only title and body; appId and id route the write and do not appear
    // in it.
    assertEquals("{\"title\":\"Hello\",\"body\":\"first note\"}",
        MelsarenLocalDatabase.at(cwd.resolve("rt/data"), "demo.notes").get("notes", "n1").recordJson());
    String logs = Files.readString(cwd.resolve("rt/openlogs.jsonl"));
    for (String type : List.of("axis.intent.received", "storage.local.written", "note.created", "axis.intent.executed")) {
      assertTrue(logs.contains("\"type\":\"" + type + "\""), type);
    }
    assertTrue(logs.contains("\"actor\":\"~avery\""));
  }

  @Test
  void runRejectsANoteWithoutContentAndLogsTheFailure() throws Exception {
    RuntimeTestApps.install(cwd.resolve("rt"), "demo.notes", List.of("storage.local"), "{\"id\":\"law.demo\",\"version\":\"1.0.0\",\"title\":\"Law\"}");
    Files.writeString(cwd.resolve("empty.json"), "{\"intent\":\"note.create\",\"args\":{\"appId\":\"demo.notes\"}}");

    // Output is captured by hand here because the call throws inside assertThrows, and the test
    // still needs the printed response showing ok false.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream original = System.out;
    System.setOut(new PrintStream(out, true));
    CliException error;
    try {
      error = assertThrows(CliException.class, () -> AxisCommand.run(cwd, new Args(new String[]{"axis", "run", "empty.json", "--store", "rt"})));
    } finally {
      System.setOut(original);
    }

    assertEquals("axis.invalid_request: note.create requires title, body, or record.", error.getMessage());
    assertTrue(out.toString().contains("\"ok\":false"));
    assertTrue(Files.readString(cwd.resolve("rt/openlogs.jsonl")).contains("\"type\":\"axis.intent.failed\""));
    // An empty notes list shows the failed request wrote nothing.
    assertTrue(MelsarenLocalDatabase.at(cwd.resolve("rt/data"), "demo.notes").list("notes").isEmpty());
  }

  @Test
  void runRejectsAnIntentFileWithoutIntent() throws Exception {
    // No app is installed, since the request is rejected for lacking the intent field.
    Files.writeString(cwd.resolve("bad.json"), "{\"args\":{}}");
    CliException error = assertThrows(CliException.class, () -> run("axis", "run", "bad.json", "--store", "rt"));
    assertEquals("axis.invalid_request: AXIS request is missing required string field: intent", error.getMessage());
  }
}
