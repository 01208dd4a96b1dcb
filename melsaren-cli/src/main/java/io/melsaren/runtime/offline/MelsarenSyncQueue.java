/*
 * Keeps a per-app queue of offline sync operations as an append-only JSON-lines file under
 * storeRoot/offline/<appId>/sync-queue.jsonl. enqueue and the mark methods never rewrite the file:
 * each appends a full new line for the operation, and list replays every line so that the last
 * line for an id wins. due, statusJson and requireOperation all build on that replay, so each call
 * rereads the whole file. Failed operations are retried after an exponential backoff that
 * retryDelaySeconds computes.
 */
package io.melsaren.runtime.offline;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MelsarenSyncQueue {
  /**
   * Used by the short enqueue form. markFailed caps attempts at maxAttempts, so with this default
   * the longest backoff is 30·2⁴ = 480 seconds.
   */
  public static final int DEFAULT_MAX_ATTEMPTS = 5;
  public static final long BASE_RETRY_SECONDS = 30L;
  /**
   * One hour is the upper bound on any backoff: retryDelaySeconds first reaches it at attempts 8,
   * where 30·2⁷ = 3840 is cut to 3600.
   */
  public static final long MAX_RETRY_SECONDS = 60L * 60L;

  private final Path storeRoot;
  private final String appId;
  private final Path queueFile;

  private MelsarenSyncQueue(Path storeRoot, String appId) {
    this.storeRoot = storeRoot.toAbsolutePath().normalize();
    this.appId = MelsarenSyncOperation.requireAppId(appId);
    // The path is normalized after appId is resolved into it, so the prefix check below sees the
    // real target.
    this.queueFile = this.storeRoot.resolve("offline").resolve(this.appId).resolve("sync-queue.jsonl").normalize();
    // This rejects any appId whose segments would carry the resolved queue file outside storeRoot.
    if (!this.queueFile.startsWith(this.storeRoot)) {
      throw new IllegalArgumentException("Invalid sync queue path.");
    }
  }

  public static MelsarenSyncQueue at(Path storeRoot, String appId) {
    return new MelsarenSyncQueue(storeRoot, appId);
  }

  public String appId() {
    return appId;
  }

  public Path queueFile() {
    return queueFile;
  }

  public MelsarenSyncOperation enqueue(String action, String payloadJson) {
    // Uses an empty conflict key and DEFAULT_MAX_ATTEMPTS.
    return enqueue(action, payloadJson, "", DEFAULT_MAX_ATTEMPTS);
  }

  public MelsarenSyncOperation enqueue(String action, String payloadJson, String conflictKey, int maxAttempts) {
    String now = now();
    // New operations start PENDING with zero attempts, and the same timestamp fills both time
    // fields. The id is "sync-" plus a random UUID. Nothing here checks maxAttempts: with a value
    // of 0 or less, due skips the operation from the start, because 0 attempts already meets the
    // limit.
    MelsarenSyncOperation operation = new MelsarenSyncOperation(
        "sync-" + UUID.randomUUID(),
        appId,
        action,
        payloadJson,
        MelsarenSyncStatus.PENDING,
        0,
        maxAttempts,
        conflictKey,
        "",
        now,
        now);
    append(operation);
    return operation;
  }

  public List<MelsarenSyncOperation> list() {
    if (!Files.isRegularFile(queueFile)) {
      return List.of();
    }
    // LinkedHashMap keeps each id at the position of its first line while put replaces the value.
    // An operation that was enqueued first and marked failed later is therefore listed first, in
    // its FAILED state.
    Map<String, MelsarenSyncOperation> operations = new LinkedHashMap<>();
    try {
      for (String line : Files.readAllLines(queueFile, StandardCharsets.UTF_8)) {
        String normalized = line.trim();
        // Blank and whitespace-only lines are skipped rather than parsed.
        if (normalized.isBlank()) {
          continue;
        }
        MelsarenSyncOperation operation = MelsarenSyncOperation.fromLine(normalized);
        operations.put(operation.id(), operation);
      }
    } catch (IOException exception) {
      throw new IllegalStateException("Could not read sync queue: " + queueFile, exception);
    }
    return List.copyOf(operations.values());
  }

  public List<MelsarenSyncOperation> due(OffsetDateTime now) {
    OffsetDateTime reference = now == null ? OffsetDateTime.now() : now;
    List<MelsarenSyncOperation> due = new ArrayList<>();
    for (MelsarenSyncOperation operation : list()) {
      // Only PENDING and FAILED operations can be due. CONFLICT and SYNCED ones never come back
      // through this method.
      if (operation.status() != MelsarenSyncStatus.PENDING && operation.status() != MelsarenSyncStatus.FAILED) {
        continue;
      }
      // Operations that have used up their attempts drop out here. With maxAttempts 5, the fifth
      // markFailed sets attempts to 5 and the operation is no longer due.
      if (operation.attempts() >= operation.maxAttempts()) {
        continue;
      }
      // A retry time that fails to parse becomes OffsetDateTime.MIN, which is never after the
      // reference, so such an operation is due at once. A retry time exactly equal to the
      // reference is also due.
      if (!operation.retryAfter().isBlank() && parseRetryAfter(operation.retryAfter()).isAfter(reference)) {
        continue;
      }
      due.add(operation);
    }
    return List.copyOf(due);
  }

  public MelsarenSyncOperation markSynced(String id) {
    MelsarenSyncOperation operation = requireOperation(id);
    // SYNCED keeps the attempt count and conflict key. It passes an empty string where markFailed
    // passes its retry timestamp.
    MelsarenSyncOperation updated = operation.withStatus(
        MelsarenSyncStatus.SYNCED,
        operation.attempts(),
        "",
        operation.conflictKey(),
        now());
    append(updated);
    return updated;
  }

  public MelsarenSyncOperation markFailed(String id) {
    MelsarenSyncOperation operation = requireOperation(id);
    // Attempts are capped at maxAttempts, so further failures do not raise the count. The retry
    // time is the current time plus the delay for the new count; for example, the second failure
    // gives now + 60 s.
    int attempts = Math.min(operation.attempts() + 1, operation.maxAttempts());
    MelsarenSyncOperation updated = operation.withStatus(
        MelsarenSyncStatus.FAILED,
        attempts,
        DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now().plusSeconds(retryDelaySeconds(attempts))),
        operation.conflictKey(),
        now());
    append(updated);
    return updated;
  }

  public MelsarenSyncOperation markConflict(String id, String conflictKey) {
    MelsarenSyncOperation operation = requireOperation(id);
    // Attempts and the stored retry time carry over unchanged. A conflictKey that is blank after
    // MelsarenOfflineMetric.normalize keeps the stored key; any other value is stored exactly as
    // passed.
    MelsarenSyncOperation updated = operation.withStatus(
        MelsarenSyncStatus.CONFLICT,
        operation.attempts(),
        operation.retryAfter(),
        MelsarenOfflineMetric.normalize(conflictKey).isBlank() ? operation.conflictKey() : conflictKey,
        now());
    append(updated);
    return updated;
  }

  public String statusJson() {
    List<MelsarenSyncOperation> operations = list();
    long pending = count(operations, MelsarenSyncStatus.PENDING);
    long failed = count(operations, MelsarenSyncStatus.FAILED);
    long conflict = count(operations, MelsarenSyncStatus.CONFLICT);
    long synced = count(operations, MelsarenSyncStatus.SYNCED);
    // due calls list again and uses the current time, so this count comes from a second read of
    // the file.
    int due = due(OffsetDateTime.now()).size();
    // The JSON is built by hand: string fields go through MelsarenOfflineJson.escape and counts
    // are written as bare numbers.
    return "{"
        + "\"appId\":\"" + MelsarenOfflineJson.escape(appId) + "\","
        + "\"queueFile\":\"" + MelsarenOfflineJson.escape(queueFile.toString()) + "\","
        + "\"total\":" + operations.size() + ","
        + "\"pending\":" + pending + ","
        + "\"failed\":" + failed + ","
        + "\"conflict\":" + conflict + ","
        + "\"synced\":" + synced + ","
        + "\"due\":" + due + ","
        + "\"operations\":" + operationsJson(operations)
        + "}";
  }

  /**
   * The delay starts at 30 s and doubles for each attempt after the first, so attempts 1 → 30, 2 →
   * 60 and 3 → 120. Zero or negative attempts give 0.
   */
  public static long retryDelaySeconds(int attempts) {
    if (attempts <= 0) {
      return 0;
    }
    long delay = BASE_RETRY_SECONDS;
    for (int index = 1; index < attempts; index++) {
      // Capping inside the loop keeps delay at or below 3600, so a very large attempts value
      // cannot overflow the long.
      delay = Math.min(MAX_RETRY_SECONDS, delay * 2);
    }
    return delay;
  }

  private MelsarenSyncOperation requireOperation(String id) {
    // The given id is passed through MelsarenOfflineMetric.normalize and then compared exactly.
    // Because list already holds the latest line per id, the match is the operation's current
    // state. The error message shows the raw id.
    String normalized = MelsarenOfflineMetric.normalize(id);
    return list().stream()
        .filter(operation -> operation.id().equals(normalized))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Sync operation not found: " + id));
  }

  private void append(MelsarenSyncOperation operation) {
    try {
      // Directories are created on the first write. CREATE with APPEND adds the line without
      // truncating the earlier history that list replays.
      Files.createDirectories(queueFile.getParent());
      Files.writeString(
          queueFile,
          operation.toLine() + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException exception) {
      throw new IllegalStateException("Could not write sync queue: " + queueFile, exception);
    }
  }

  private static OffsetDateTime parseRetryAfter(String value) {
    try {
      return OffsetDateTime.parse(value);
    } catch (RuntimeException exception) {
      return OffsetDateTime.MIN;
    }
  }

  private static long count(List<MelsarenSyncOperation> operations, MelsarenSyncStatus status) {
    return operations.stream().filter(operation -> operation.status() == status).count();
  }

  private static String operationsJson(List<MelsarenSyncOperation> operations) {
    StringBuilder out = new StringBuilder("[");
    boolean first = true;
    for (MelsarenSyncOperation operation : operations) {
      if (!first) {
        out.append(',');
      }
      first = false;
      // Status ids are fixed lowercase literals from the enum, so they are written without
      // escaping.
      out.append('{')
          .append("\"id\":\"").append(MelsarenOfflineJson.escape(operation.id())).append("\",")
          .append("\"action\":\"").append(MelsarenOfflineJson.escape(operation.action())).append("\",")
          .append("\"status\":\"").append(operation.status().id()).append("\",")
          .append("\"attempts\":").append(operation.attempts()).append(',')
          .append("\"maxAttempts\":").append(operation.maxAttempts()).append(',')
          .append("\"conflictKey\":\"").append(MelsarenOfflineJson.escape(operation.conflictKey())).append("\",")
          .append("\"retryAfter\":\"").append(MelsarenOfflineJson.escape(operation.retryAfter())).append("\"")
          .append('}');
    }
    return out.append(']').toString();
  }

  /**
   * Gives the current time in ISO offset form, the same format that OffsetDateTime.parse in
   * parseRetryAfter reads back.
   */
  private static String now() {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
  }
}
