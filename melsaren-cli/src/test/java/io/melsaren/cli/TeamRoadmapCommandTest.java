/*
 * Runs the team and roadmap commands through their static run methods against a JUnit temp
 * directory and captures what they print. The team test reads back the JSON file it writes and
 * compares only its summary object, while the roadmap test matches exact printed lines.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.json.Json;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamRoadmapCommandTest {
  @TempDir
  Path cwd;

  /**
   * Swaps System.out for an in-memory stream while the command runs and restores it in finally, so
   * a command that throws still leaves later tests printing to the real console.
   */
  private static String capture(Runnable command) {
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      command.run();
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void teamStructureWritesParsableJson() throws Exception {
    String out = capture(() -> TeamCommand.run(cwd, new Args(new String[]{"team", "structure", "--json", "--output", "team.json"})));

    // The confirmation names the output path resolved against cwd, after an arrow.
    assertTrue(out.contains("-> " + cwd.resolve("team.json")), out);
    Map<String, Object> json = Json.parseObject(Files.readString(cwd.resolve("team.json")));
    // Comparing parsed maps instead of raw text makes the check independent of key order and
    // whitespace in the written file.
    assertEquals(Json.parseObject("{\"roles\":8,\"staffedRoles\":8,\"requiredHeadcount\":8,\"plannedHeadcount\":8,\"ready\":true}"), json.get("summary"));
  }

  @Test
  void roadmapPrintsSixMilestonesWithOwnersAndEvidence() {
    String out = capture(() -> RoadmapCommand.run(cwd, new Args(new String[]{"roadmap", "90-day"})));

    assertTrue(out.contains("Summary: 6 milestones, 46 tasks, 90 execution days."), out);
    assertTrue(out.contains("- [ ] Create repositories (`create-repositories`) - owner: core team; evidence: Repo map exists."), out);
  }
}
