/*
 * Checks the line OpenLogEvent writes: one compact JSON line with a fixed key order, and details
 * embedded last exactly as jsonDetails produced them. The same line is then stored through
 * MelsarenSystemDatabase to see which fields the log row takes from it.
 */
package io.melsaren.runtime.openlogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.storage.MelsarenLocalRecord;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenLogEventLineTest {
  @Test
  void lineIsCompactWithIdFirstAndDetailsLast(@TempDir Path store) {
    assertEquals("{}", OpenLogEvent.jsonDetails());
    // jsonDetails takes alternating keys and values. The note value contains quotes and a newline
    // so the test can check escaping.
    String details = OpenLogEvent.jsonDetails("id", "row one!", "createdAt", "earlier", "note", "a \"b\"\nc");
    // The null argument comes out as an empty actor string, as the pattern below requires.
    String line = OpenLogEvent.create("note.created", "demo.app", "storage.local", "", null, "created", details).toJson();

    assertTrue(line.matches("\\{\"id\":\"log_[0-9a-f]{32}\",\"type\":\"note.created\",\"appId\":\"demo.app\",\"permission\":\"storage.local\","
        + "\"tps\":\"\",\"actor\":\"\",\"result\":\"created\",\"createdAt\":\"[^\"]+\",\"details\":\\{.*\\}\\}"), line);
    assertFalse(line.contains("\n"));
    assertTrue(line.endsWith(",\"details\":" + details + "}"));

    MelsarenSystemDatabase system = MelsarenSystemDatabase.at(store);
    system.recordOpenLogLine(line);
    MelsarenLocalRecord row = system.logs().get(0);
    // Characters 7 to 43 skip the 7-character {"id":" prefix and take 36 characters, "log_" plus
    // 32 hex digits, which must equal the row id.
    assertEquals(line.substring(7, 43), row.id());
    assertTrue(row.recordJson().contains("\"event_type\":\"note.created\""));
    // The row's created_at does not come from the createdAt key inside details.
    assertFalse(row.recordJson().contains("\"created_at\":\"earlier\""));
  }
}
