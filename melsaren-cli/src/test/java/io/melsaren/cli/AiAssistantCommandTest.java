/*
 * Tests the ai command and the assistant runtime behind it. Planning writes an action file and an
 * open-log entry, and the safety report counts its rules. Sensitive actions run only after an
 * explicit confirm step, and action args must parse as a single JSON object. Each test gets a
 * fresh temporary working directory.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.assistant.MelsarenAssistantAction;
import io.melsaren.runtime.assistant.MelsarenAssistantActionStatus;
import io.melsaren.runtime.assistant.MelsarenAssistantActionType;
import io.melsaren.runtime.assistant.MelsarenAssistantManager;
import io.melsaren.runtime.assistant.MelsarenAssistantPolicy;
import io.melsaren.runtime.json.Json;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiAssistantCommandTest {
  @TempDir
  Path cwd;

  /**
   * Swaps System.out for a buffer while the command runs and restores it in finally, so a thrown
   * exception still leaves the real stream in place. The captured text is returned for the
   * assertions.
   */
  private String run(String... args) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      AiScaffolder.run(cwd, new Args(args));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void planRecordsAPreviewThatAwaitsConfirmation() throws Exception {
    // The words after plan form the request, and --json makes the output a JSON object that
    // Json.string can read fields from.
    String out = run("ai", "plan", "delete", "my", "data", "--app-id", "one.nextera.tasks", "--json");

    String id = Json.string(out.trim(), "id");
    assertEquals("delete-data", Json.string(out.trim(), "type"));
    assertEquals("confirmation-required", Json.string(out.trim(), "status"));
    // The id from the output names the stored action file, which shows the plan was saved and not
    // only printed.
    assertTrue(Files.isRegularFile(cwd.resolve(".melsaren/runtime/assistant/actions/" + id + ".json")));
    assertTrue(Files.readString(cwd.resolve(".melsaren/runtime/openlogs.jsonl")).contains("\"type\":\"assistant.action.confirmation.required\""));
  }

  @Test
  void reportListsEveryCapabilityAndSafetyRule() {
    String out = run("ai", "safety");

    assertTrue(out.contains("Summary: 18 pass, 0 pending, 0 fail."), out);
    assertTrue(out.contains("- [x] Generate manifest (`generate-manifest`) - Pass; evidence: Mapped to assistant intent manifest.generate.; command: `melsaren ai manifest --app-id <id> --name <name>`"), out);
  }

  @Test
  void sensitiveActionsRunOnlyAfterExplicitConfirmation() {
    MelsarenAssistantManager manager = MelsarenAssistantManager.at(cwd.resolve("rt"));
    MelsarenAssistantAction action = manager.plan("send message to ~team", "", "{}");
    assertEquals(MelsarenAssistantActionType.SEND_MESSAGE, action.type());
    // requireConfirmation throws IllegalStateException for a sensitive action that is not yet
    // confirmed. After manager.confirm, the same call returns normally.
    assertThrows(IllegalStateException.class, () -> MelsarenAssistantPolicy.requireConfirmation(action));

    MelsarenAssistantAction confirmed = manager.confirm(action);
    assertEquals(MelsarenAssistantActionStatus.CONFIRMED, confirmed.status());
    MelsarenAssistantPolicy.requireConfirmation(confirmed);

    // A CONFIRMED status without the confirmed flag falls back; a preview never needs confirming.
    MelsarenAssistantAction forged = new MelsarenAssistantAction("", "cMate", MelsarenAssistantActionType.DELETE_DATA,
        "", "wipe", "{}", "{}", false, false, MelsarenAssistantActionStatus.CONFIRMED, null);
    assertEquals(MelsarenAssistantActionStatus.CONFIRMATION_REQUIRED, forged.status());
    assertEquals(MelsarenAssistantActionStatus.PREVIEW, manager.plan("open notes", "", "{}").status());
  }

  @Test
  void actionArgsMustBeOneJsonObject() {
    MelsarenAssistantManager manager = MelsarenAssistantManager.at(cwd.resolve("rt"));
    // An array is valid JSON but not an object, and the second case has two objects back to back.
    // Both must be rejected.
    IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> manager.plan("open notes", "", "[1]"));
    assertTrue(error.getMessage().startsWith("assistant action args"), error.getMessage());
    assertThrows(IllegalArgumentException.class, () -> manager.plan("open notes", "", "{\"a\":1} {}"));
  }
}
