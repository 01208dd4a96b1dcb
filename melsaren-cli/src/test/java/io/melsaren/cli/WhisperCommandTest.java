/*
 * Exercises the Whisper command across sending and inboxes, per-owner delivery rules, storage
 * quota and search, and sync retry backoff. Every CLI call goes through run, which appends --store
 * rt, so the commands and direct WhisperStore.at(cwd.resolve("rt")) calls read and write the same
 * store. Some states, such as a drop made without the CLI or a run of sync failures, are set up
 * through the store directly and then checked through the CLI.
 */
package io.melsaren.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.whisper.WhisperItem;
import io.melsaren.runtime.whisper.WhisperStore;
import io.melsaren.runtime.whisper.WhisperSyncRecord;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WhisperCommandTest {
  @TempDir
  Path cwd;

  /**
   * The caller's arguments come first and --store rt is appended last, pointing every command at
   * the store the direct WhisperStore calls use.
   */
  private String run(String... args) {
    List<String> all = new ArrayList<>(List.of(args));
    all.addAll(List.of("--store", "rt"));
    PrintStream original = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      WhisperCommand.run(cwd, new Args(all.toArray(String[]::new)));
    } finally {
      System.setOut(original);
    }
    return out.toString();
  }

  @Test
  void sentWhisperShowsInTheRecipientsInboxAndIsEncryptedAtRest() throws Exception {
    String sent = run("whisper", "send", "--from", "~avery", "--to", "~team", "--body", "launcher ready");
    // The output starts with an id prefixed whisper_, and a message to an owner with no rules is
    // queued.
    assertTrue(sent.startsWith("Sent Whisper whisper_") && sent.trim().endsWith("~avery -> ~team status=queued"), sent);

    String inbox = run("whisper", "inbox", "--owner", "~team");
    assertTrue(inbox.trim().endsWith(" whisper ~avery -> ~team queued launcher ready"), inbox);
    // The store's items file must not contain the body as plain text.
    assertFalse(Files.readString(cwd.resolve("rt/whisper/items.jsonl")).contains("launcher ready"));
    // The inbox lists only items addressed to the owner, so the sender's own inbox is empty.
    assertEquals("No Whisper inbox items for ~avery", run("whisper", "inbox", "--owner", "~avery").trim());

    // Appending a truncated JSON line makes the items file unreadable, and listing the inbox then
    // has to fail with CliException.
    Files.writeString(cwd.resolve("rt/whisper/items.jsonl"), "{\"id\":\n", StandardOpenOption.APPEND);
    assertThrows(CliException.class, () -> run("whisper", "inbox", "--owner", "~team"));
  }

  @Test
  void newestMatchingFieldRuleDecidesDelivery() {
    // Two rules for ~team: one matches the sender ~spam and blocks, the other matches the item
    // type drop and silences.
    run("whisper", "rule", "--owner", "~team", "--from", "~spam", "--action", "block");
    run("whisper", "rule", "--owner", "~team", "--type", "drop", "--action", "silent");

    assertTrue(run("whisper", "send", "--from", "~spam", "--to", "~team", "--body", "buy").trim().endsWith("status=blocked"));
    assertTrue(run("whisper", "send", "--from", "~avery", "--to", "~team", "--body", "hi").trim().endsWith("status=queued"));
    // A drop created straight through the store is still subject to the type rule and comes back
    // silent.
    WhisperItem drop = WhisperStore.at(cwd.resolve("rt")).drop("~avery", "~team", "Plan", "file:plan.pdf", 10, "~avery", "");
    assertEquals("silent", drop.status().code());
    String inbox = run("whisper", "inbox", "--owner", "~team");
    // The blocked message does not appear in the inbox.
    assertFalse(inbox.contains("buy"), inbox);

    // A newer allow rule for the same sender overrides the earlier block for later sends.
    run("whisper", "rule", "--owner", "~team", "--from", "~spam", "--action", "allow");
    assertTrue(run("whisper", "send", "--from", "~spam", "--to", "~team", "--body", "ok now").trim().endsWith("status=queued"));
    // A type value of 1drop is rejected with CliException.
    assertThrows(CliException.class, () -> run("whisper", "rule", "--owner", "~team", "--type", "1drop", "--action", "block"));
  }

  @Test
  void quotaAndSearchReportOnWhatWasDropped() {
    // Drop 60 bytes plus keep 30 bytes gives ~team 90 used bytes.
    run("whisper", "drop", "--from", "~avery", "--to", "~team", "--name", "Launch plan", "--uri", "file:launch.pdf", "--bytes", "60");
    run("whisper", "keep", "--owner", "~team", "--name", "Budget", "--uri", "file:budget.xlsx", "--bytes", "30");

    String set = run("whisper", "quota", "set", "--owner", "~team", "--limit-bytes", "100");
    // remainingBytes is 100 - 90 = 10.
    assertEquals("Set Whisper Storage Quota owner=~team limitBytes=100 usedBytes=90 remainingBytes=10 exceeded=false", set.trim());
    CliException full = assertThrows(CliException.class,
        () -> run("whisper", "drop", "--from", "~avery", "--to", "~team", "--uri", "file:big.bin", "--bytes", "11"));
    // 90 + 11 = 101 exceeds the 100 limit, so the drop is refused and the message reports used,
    // added and limit.
    assertTrue(full.getMessage().contains("used=90 added=11 limit=100"), full.getMessage());
    // 90 + 10 = 100 equals the limit and is accepted; exceeded stays false at exactly the limit,
    // and itemCount counts all three items.
    run("whisper", "drop", "--from", "~avery", "--to", "~team", "--uri", "file:small.bin", "--bytes", "10");
    assertEquals("Whisper Storage Quota owner=~team limitBytes=100 usedBytes=100 remainingBytes=0 itemCount=3 exceeded=false",
        run("whisper", "quota", "show", "--owner", "~team").trim());

    // The query launch matches the title Launch plan despite the case difference, while the kept
    // Budget item does not match.
    String found = run("whisper", "search", "--owner", "~team", "--query", "launch");
    assertTrue(found.contains(" drop owner=~team bytes=60 title=Launch plan"), found);
    assertFalse(found.contains("Budget"), found);
  }

  @Test
  void syncFailuresBackOffUntilTheFifthFails() {
    WhisperStore store = WhisperStore.at(cwd.resolve("rt"));
    WhisperItem item = store.send("~avery", "~team", "hello", "~avery", "");
    run("whisper", "sync", "enqueue", "--item", item.id(), "--endpoint", "https://relay.example");

    List<Long> delays = new ArrayList<>();
    WhisperSyncRecord last = null;
    // Each recorded failure sets nextAttemptAt after createdAt by a delay that doubles from 30
    // seconds: 30, 60, 120, 240, 480. The fifth failure marks the record failed.
    for (int i = 0; i < 5; i++) {
      last = store.recordSyncFailure(item.id(), "https://relay.example", "offline", "~system", "");
      delays.add(Duration.between(last.createdAt(), last.nextAttemptAt()).toSeconds());
    }
    assertEquals(List.of(30L, 60L, 120L, 240L, 480L), delays);
    assertEquals(5, last.attempts());
    assertEquals("failed", last.status().code());
    // A failed record is not listed as pending.
    assertEquals("No pending Whisper sync records", run("whisper", "sync", "pending").trim());

    // A receipt for the same item and endpoint still marks it delivered after the record has
    // failed.
    String receipt = run("whisper", "sync", "receipt", "--item", item.id(), "--endpoint", "https://relay.example");
    assertTrue(receipt.trim().endsWith("status=delivered"), receipt);
  }
}
