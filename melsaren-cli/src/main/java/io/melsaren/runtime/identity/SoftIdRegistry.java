package io.melsaren.runtime.identity;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The SoftID registry: an append-only ledger at softid/registry.jsonl under the root (a runtime
 * store or a store catalog), apart from the root registry.jsonl of installed apps. Every action
 * appends the full record, so the last line per SoftID and kind is its state.
 */
public final class SoftIdRegistry {
  private final Path ledger;
  private final OpenLogWriter openLogs;

  private SoftIdRegistry(Path root) {
    Path normalizedRoot = root.toAbsolutePath().normalize();
    this.ledger = normalizedRoot.resolve("softid/registry.jsonl");
    this.openLogs = OpenLogWriter.to(normalizedRoot.resolve("openlogs.jsonl"));
  }

  public static SoftIdRegistry at(Path root) {
    return new SoftIdRegistry(root);
  }

  public Path ledger() {
    return ledger;
  }

  /**
   * Registers or re-registers a SoftID as active. A blank label or key hash keeps the one already
   * recorded, so bind (which passes a new key) and a plain re-register (which passes none) both
   * leave the rest in place. The key hash is stored lower-case. A null kind means USER.
   */
  public SoftIdRecord register(
      String softId,
      SoftIdKind kind,
      String label,
      String keySha256,
      boolean trusted,
      String actor,
      String tps) {
    String normalized = SoftId.parse(softId).normalized();
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    Optional<SoftIdRecord> previous = find(normalized, normalizedKind);
    String newLabel = SoftIdJson.clean(label);
    String newKey = SoftIdJson.clean(keySha256);
    return append(
        normalized,
        normalizedKind,
        newLabel.isBlank() ? previous.map(SoftIdRecord::label).orElse("") : newLabel,
        newKey.isBlank() ? previous.map(SoftIdRecord::keySha256).orElse("") : newKey,
        trusted,
        true,
        "registered",
        actor,
        tps);
  }

  /** Marks a registered SoftID as trusted; a revoked one stays inactive. */
  public SoftIdRecord trust(String softId, SoftIdKind kind, String actor, String tps) {
    SoftIdRecord record = require(softId, kind);
    return append(record.softId(), record.kind(), record.label(), record.keySha256(), true, record.active(),
        "trusted", actor, tps);
  }

  /** Revokes a registered SoftID: it is no longer active or trusted until it is registered again. */
  public SoftIdRecord revoke(String softId, SoftIdKind kind, String actor, String tps) {
    SoftIdRecord record = require(softId, kind);
    return append(record.softId(), record.kind(), record.label(), record.keySha256(), false, false,
        "revoked", actor, tps);
  }

  /** The latest record of the SoftID and kind (null as USER); throws for an invalid SoftID. */
  public Optional<SoftIdRecord> find(String softId, SoftIdKind kind) {
    String normalized = SoftId.parse(softId).normalized();
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord latest = null;
    for (SoftIdRecord record : records()) {
      if (record.softId().equals(normalized) && record.kind() == normalizedKind) {
        latest = record;
      }
    }
    return Optional.ofNullable(latest);
  }

  /** The latest record per SoftID and kind, in order of first registration. */
  public List<SoftIdRecord> list() {
    Map<String, SoftIdRecord> latest = new LinkedHashMap<>();
    for (SoftIdRecord record : records()) {
      latest.put(record.softId() + " " + record.kind().code(), record);
    }
    return new ArrayList<>(latest.values());
  }

  private SoftIdRecord require(String softId, SoftIdKind kind) {
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    return find(softId, normalizedKind)
        .orElseThrow(
            () -> new SoftIdException("SoftID is not registered: " + softId + " " + normalizedKind.code()));
  }

  private SoftIdRecord append(
      String softId,
      SoftIdKind kind,
      String label,
      String keySha256,
      boolean trusted,
      boolean active,
      String action,
      String actor,
      String tps) {
    OffsetDateTime now = OffsetDateTime.now();
    String normalizedActor = SoftIdJson.clean(actor).isBlank() ? "~system" : SoftIdJson.clean(actor);
    SoftIdRecord record =
        new SoftIdRecord(
            softId, kind, label, keySha256, trusted, active, action, normalizedActor, now,
            MelsarenTps.resolve(tps, now));
    try {
      Files.createDirectories(ledger.getParent());
      Files.writeString(
          ledger,
          record.toJson() + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new SoftIdException("Could not write SoftID registry " + ledger + ": " + e.getMessage(), e);
    }
    openLogs.append(
        OpenLogEvent.create(
            "softid." + action,
            "",
            "",
            record.createdTps(),
            record.actor(),
            action,
            OpenLogEvent.jsonDetails(
                "softId", record.softId(),
                "kind", record.kind().code(),
                "trusted", Boolean.toString(record.trusted()),
                "active", Boolean.toString(record.active()),
                "keySha256", record.keySha256())));
    return record;
  }

  /** Unusable lines are skipped; a missing ledger has no records. */
  private List<SoftIdRecord> records() {
    List<SoftIdRecord> records = new ArrayList<>();
    if (!Files.isRegularFile(ledger)) {
      return records;
    }
    try {
      for (String line : Files.readAllLines(ledger, StandardCharsets.UTF_8)) {
        SoftIdRecord record = SoftIdRecord.fromJson(line);
        if (record != null) {
          records.add(record);
        }
      }
      return records;
    } catch (IOException e) {
      throw new SoftIdException("Could not read SoftID registry " + ledger + ": " + e.getMessage(), e);
    }
  }
}
