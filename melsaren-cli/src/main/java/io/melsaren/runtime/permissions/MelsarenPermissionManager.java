/*
 * Answers and changes the permission state of one installed app version by replaying an
 * append-only ledger. A query combines three sources: the permission names in the app's package
 * info, the entries of its permissions.json, and the latest ledger line per permission; state
 * merges these into one MelsarenPermissionState. request, grant, deny and revoke first resolve the
 * current state and require the permission to be declared, then append one ledger line and one
 * OpenLogs event, and return a state built from the line just written. Nothing is cached: each
 * query reads the ledger and permissions.json again from disk.
 */
package io.melsaren.runtime.permissions;

import io.melsaren.runtime.json.Json;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Permission decisions per installed app version, kept in the append-only ledger
 * <store>/permissions.jsonl. Each line is one change (action requested, granted, denied or
 * revoked); the last line for an app, version and permission is its state. A permission counts as
 * granted only after an explicit grant. Every change is also logged to <store>/openlogs.jsonl.
 */
public final class MelsarenPermissionManager {
  private final Path store;
  private final Path ledger;
  private final OpenLogWriter openLogs;

  private MelsarenPermissionManager(Path store) {
    // The absolute, normalized path is what store() returns and what both the ledger and the log
    // file resolve against.
    this.store = store.toAbsolutePath().normalize();
    this.ledger = this.store.resolve("permissions.jsonl");
    this.openLogs = OpenLogWriter.to(this.store.resolve("openlogs.jsonl"));
  }

  public static MelsarenPermissionManager forStore(Path store) {
    return new MelsarenPermissionManager(store);
  }

  public Path store() {
    return store;
  }

  /**
   * The entries of the app's permissions.json, {"permissions":[{"name","required","reason"}]}.
   */
  public List<MelsarenPermissionDeclaration> declarations(JvlInstalledApp app) {
    Path file = app.installRoot().resolve("permissions.json");
    String json;
    try {
      // A missing or unreadable permissions.json fails with MelsarenPermissionException instead of
      // giving an empty list.
      json = Files.readString(file, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new MelsarenPermissionException("Could not read " + file + ": " + e.getMessage(), e);
    }
    List<MelsarenPermissionDeclaration> declarations = new ArrayList<>();
    // arrayField gives "" when "permissions" is absent or no array, which objectArray turns into
    // no entries; entries with a blank name are dropped.
    for (String entry : Json.objectArray(Json.arrayField(json, "permissions"))) {
      String name = Json.string(entry, "name");
      if (!name.isBlank()) {
        declarations.add(new MelsarenPermissionDeclaration(name, Json.bool(entry, "required", false), Json.string(entry, "reason")));
      }
    }
    return declarations;
  }

  /**
   * One state per permission the manifest declares, in manifest order.
   */
  public List<MelsarenPermissionState> list(JvlInstalledApp app) {
    Map<String, Map<String, Object>> latest = latest(app);
    List<MelsarenPermissionDeclaration> declarations = declarations(app);
    List<MelsarenPermissionState> states = new ArrayList<>();
    // The package info's names drive the list, so a name only in permissions.json gets no state,
    // and a name without an entry there reads as not required with an empty reason.
    for (String permission : app.packageInfo().permissions()) {
      states.add(state(app, permission, declarations, latest.get(permission)));
    }
    return states;
  }

  /**
   * A permission the manifest does not declare reads as declared=false and not granted.
   */
  public MelsarenPermissionState check(JvlInstalledApp app, String permission) {
    String name = MelsarenPermissionDefinition.requirePermissionName(permission);
    return state(app, name, declarations(app), latest(app).get(name));
  }

  public Set<String> grantedPermissions(JvlInstalledApp app) {
    Set<String> granted = new LinkedHashSet<>();
    for (MelsarenPermissionState state : list(app)) {
      if (state.granted()) {
        granted.add(state.permission());
      }
    }
    return granted;
  }

  /**
   * Records that the app asked for the permission; an existing grant stays in force.
   */
  public MelsarenPermissionState request(JvlInstalledApp app, String permission, String actor, String reason, String tps) {
    MelsarenPermissionState current = requireDeclared(app, permission);
    // Passing on current.granted() and the special approval repeats the existing grant in the
    // requested line, so, since the last line wins on replay, a request does not reset it.
    return record(app, current, "requested", current.granted(), current.specialApproval(), actor, reason, tps);
  }

  /**
   * A permission whose risk needs special approval (background work) is granted only with it.
   */
  public MelsarenPermissionState grant(
      JvlInstalledApp app, String permission, String actor, String reason, boolean specialApproval, String tps) {
    MelsarenPermissionState current = requireDeclared(app, permission);
    if (current.definition().requiresSpecialApproval() && !specialApproval) {
      throw new MelsarenPermissionException("Permission " + current.permission() + " requires special approval to be granted.");
    }
    return record(app, current, "granted", true, specialApproval, actor, reason, tps);
  }

  public MelsarenPermissionState deny(JvlInstalledApp app, String permission, String actor, String reason, String tps) {
    // deny and revoke leave the same state; only the action text in the ledger and the OpenLogs
    // type differ.
    return record(app, requireDeclared(app, permission), "denied", false, false, actor, reason, tps);
  }

  public MelsarenPermissionState revoke(JvlInstalledApp app, String permission, String actor, String reason, String tps) {
    return record(app, requireDeclared(app, permission), "revoked", false, false, actor, reason, tps);
  }

  private MelsarenPermissionState requireDeclared(JvlInstalledApp app, String permission) {
    // check replays the ledger, so every change starts from what the ledger held just before it.
    MelsarenPermissionState current = check(app, permission);
    if (!current.declared()) {
      throw new MelsarenPermissionException(app.appId() + " " + app.version() + " does not declare permission: " + current.permission());
    }
    return current;
  }

  private MelsarenPermissionState record(
      JvlInstalledApp app,
      MelsarenPermissionState current,
      String action,
      boolean granted,
      boolean specialApproval,
      String actor,
      String reason,
      String tps) {
    // One timestamp feeds both createdAt and the TPS stamp, so both describe the same moment.
    OffsetDateTime now = OffsetDateTime.now();
    String createdAt = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(now);
    String createdTps = MelsarenTps.resolve(tps, now);
    // A null or blank actor is recorded as "~system".
    String normalizedActor = actor == null || actor.isBlank() ? "~system" : actor.trim();
    String normalizedReason = reason == null ? "" : reason.trim();
    // The LinkedHashMap keeps this key order in the written line.
    Map<String, Object> line = new LinkedHashMap<>();
    line.put("appId", app.appId());
    line.put("version", app.version());
    line.put("permission", current.permission());
    line.put("action", action);
    line.put("granted", granted);
    line.put("specialApproval", specialApproval);
    line.put("reason", normalizedReason);
    line.put("actor", normalizedActor);
    line.put("createdAt", createdAt);
    line.put("createdTps", createdTps);
    try {
      // The store directory is created on the first change; reads treat a missing ledger as empty.
      Files.createDirectories(store);
      // Each change is one newline-terminated line, appended with CREATE and APPEND, so earlier
      // lines are never rewritten.
      Files.writeString(ledger, Json.write(line) + "\n", StandardCharsets.UTF_8,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new MelsarenPermissionException("Could not write permission ledger " + ledger + ": " + e.getMessage(), e);
    }
    // The event is appended only after the ledger write succeeded. Its type is "permission." plus
    // the action, e.g. "permission.granted", and specialApproval goes into details as the text
    // "true" or "false".
    openLogs.append(OpenLogEvent.create(
        "permission." + action,
        app.appId(),
        current.permission(),
        createdTps,
        normalizedActor,
        action,
        OpenLogEvent.jsonDetails("version", app.version(), "reason", normalizedReason,
            "specialApproval", Boolean.toString(specialApproval))));
    // The result is built from the in-memory line, without reading the ledger back.
    return state(app, current.permission(), declarations(app), line);
  }

  private MelsarenPermissionState state(
      JvlInstalledApp app, String permission, List<MelsarenPermissionDeclaration> declarations, Map<String, Object> line) {
    MelsarenPermissionDeclaration declaration = declarations.stream()
        .filter(candidate -> candidate.name().equals(permission))
        .findFirst()
        .orElse(null);
    // declared comes from the package info, and granted requires it, so a grant left in the ledger
    // for a name the package no longer lists reads as not granted.
    boolean declared = app.packageInfo().permissions().contains(permission);
    // With no ledger line, text gives "", both flags read false and the time is null.
    Map<String, Object> entry = line == null ? Map.of() : line;
    return new MelsarenPermissionState(
        app.appId(),
        app.version(),
        permission,
        declared,
        declared && Boolean.TRUE.equals(entry.get("granted")),
        declaration != null && declaration.required(),
        declaration == null ? "" : declaration.reason(),
        null,
        text(entry, "actor"),
        text(entry, "reason"),
        Boolean.TRUE.equals(entry.get("specialApproval")),
        text(entry, "action"),
        timestamp(text(entry, "createdAt")),
        text(entry, "createdTps"));
  }

  /**
   * Replays the ledger: the last line per permission of this app version wins. Lines that are no
   * JSON object are skipped.
   */
  private Map<String, Map<String, Object>> latest(JvlInstalledApp app) {
    Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
    // No ledger file means nothing was recorded, so every permission reads as not granted.
    if (!Files.isRegularFile(ledger)) {
      return latest;
    }
    List<String> lines;
    try {
      lines = Files.readAllLines(ledger, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new MelsarenPermissionException("Could not read permission ledger " + ledger + ": " + e.getMessage(), e);
    }
    for (String line : lines) {
      if (line.isBlank()) {
        continue;
      }
      Map<String, Object> entry;
      try {
        entry = Json.parseObject(line);
      } catch (IllegalArgumentException e) {
        // A line that is not a JSON object is skipped instead of failing the whole replay.
        continue;
      }
      // Lines for other apps or other versions of this app are ignored, so a new version starts
      // without grants; the permission value must be a string for the line to count.
      if (app.appId().equals(entry.get("appId")) && app.version().equals(entry.get("version"))
          && entry.get("permission") instanceof String permission) {
        // A later line replaces an earlier one, e.g. granted followed by revoked leaves revoked.
        latest.put(permission, entry);
      }
    }
    return latest;
  }

  private static String text(Map<String, Object> entry, String key) {
    // An absent or non-string value gives "".
    return entry.get(key) instanceof String value ? value : "";
  }

  private static OffsetDateTime timestamp(String value) {
    try {
      // A blank or unparseable createdAt gives null instead of an error, so one bad time does not
      // break a listing.
      return value.isBlank() ? null : OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
