/*
 * Fixed catalogue of known permissions, built once when the class loads and then only read.
 * Callers look names up in three ways. find gives an empty Optional for an unknown name, require
 * throws, and describe makes up a "custom" SENSITIVE definition. All three validate the name
 * first, so a malformed name always throws and never counts as merely unknown.
 */
package io.melsaren.runtime.permissions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class MelsarenPermissionRegistry {
  /**
   * Filled by definitions() during class initialisation, so every lookup sees the complete map.
   */
  private static final Map<String, MelsarenPermissionDefinition> DEFINITIONS = definitions();

  private MelsarenPermissionRegistry() {
  }

  /**
   * Returns the shared map itself, which Map.copyOf makes unmodifiable, so callers cannot add or
   * remove entries.
   */
  public static Map<String, MelsarenPermissionDefinition> all() {
    return DEFINITIONS;
  }

  /**
   * The name is validated and trimmed before lookup, so " camera " finds the camera entry, while
   * "Camera" throws rather than returning empty.
   */
  public static Optional<MelsarenPermissionDefinition> find(String permission) {
    return Optional.ofNullable(DEFINITIONS.get(MelsarenPermissionDefinition.requirePermissionName(permission)));
  }

  /**
   * Same lookup as find, but an unknown yet well-formed name such as "gps" throws, and the message
   * carries the trimmed name.
   */
  public static MelsarenPermissionDefinition require(String permission) {
    String normalized = MelsarenPermissionDefinition.requirePermissionName(permission);
    MelsarenPermissionDefinition definition = DEFINITIONS.get(normalized);
    if (definition == null) {
      throw new MelsarenPermissionException("Unknown Melsaren permission: " + normalized);
    }
    return definition;
  }

  /**
   * Never fails for a well-formed name. Unknown names get a definition in group "custom" with
   * SENSITIVE risk, which is not added to the catalogue, so repeated calls build a new object each
   * time.
   */
  public static MelsarenPermissionDefinition describe(String permission) {
    String normalized = MelsarenPermissionDefinition.requirePermissionName(permission);
    // The fallback definition is built on every call, even when the name is found, because
    // getOrDefault evaluates its default argument first.
    return DEFINITIONS.getOrDefault(
        normalized,
        new MelsarenPermissionDefinition(
            normalized,
            "custom",
            MelsarenPermissionRisk.SENSITIVE,
            "Custom permission not registered by Melsaren."
        )
    );
  }

  /**
   * Builds the catalogue from a LinkedHashMap keyed by the name as normalised through the
   * definition constructor. Group is free text here, for example "personal-data", and is not
   * checked against the name rule.
   */
  private static Map<String, MelsarenPermissionDefinition> definitions() {
    Map<String, MelsarenPermissionDefinition> permissions = new LinkedHashMap<>();
    add(permissions, "storage.local", "storage", MelsarenPermissionRisk.LOW, "Read and write app-scoped local storage.");
    add(permissions, "storage.secure", "storage", MelsarenPermissionRisk.SENSITIVE, "Read and write app-scoped encrypted secrets.");
    add(permissions, "files.read", "files", MelsarenPermissionRisk.SENSITIVE, "Read user-selected files.");
    add(permissions, "files.write", "files", MelsarenPermissionRisk.SENSITIVE, "Write files or exports selected by the user.");
    add(permissions, "camera", "device", MelsarenPermissionRisk.DANGEROUS, "Capture photos or video from cameras.");
    add(permissions, "microphone", "device", MelsarenPermissionRisk.DANGEROUS, "Capture audio from microphones.");
    add(permissions, "location.approximate", "location", MelsarenPermissionRisk.DANGEROUS, "Use approximate device location.");
    add(permissions, "location.precise", "location", MelsarenPermissionRisk.DANGEROUS, "Use precise device location.");
    add(permissions, "contacts.read", "personal-data", MelsarenPermissionRisk.DANGEROUS, "Read contacts selected or approved by the user.");
    add(permissions, "calendar.read", "personal-data", MelsarenPermissionRisk.DANGEROUS, "Read calendar events selected or approved by the user.");
    add(permissions, "calendar.write", "personal-data", MelsarenPermissionRisk.DANGEROUS, "Create or modify calendar events approved by the user.");
    add(permissions, "notifications", "system", MelsarenPermissionRisk.SENSITIVE, "Show local notifications.");
    add(permissions, "clipboard.read", "system", MelsarenPermissionRisk.SENSITIVE, "Read clipboard contents after user approval.");
    add(permissions, "clipboard.write", "system", MelsarenPermissionRisk.LOW, "Write user-visible clipboard contents.");
    add(permissions, "network", "network", MelsarenPermissionRisk.SENSITIVE, "Use network connectivity.");
    add(permissions, "bluetooth", "device", MelsarenPermissionRisk.SENSITIVE, "Use Bluetooth devices selected by the user.");
    add(permissions, "nfc", "device", MelsarenPermissionRisk.SENSITIVE, "Use NFC interactions selected by the user.");
    add(permissions, "biometrics", "device", MelsarenPermissionRisk.DANGEROUS, "Use local biometric authentication prompts.");
    add(permissions, "background.tasks", "background", MelsarenPermissionRisk.BACKGROUND, "Run work while the app is not active.");
    add(permissions, "files.read.optional", "files", MelsarenPermissionRisk.SENSITIVE, "Optional user-selected file import.");
    add(permissions, "files.write.optional", "files", MelsarenPermissionRisk.SENSITIVE, "Optional user-selected file export.");
    add(permissions, "location.optional", "location", MelsarenPermissionRisk.DANGEROUS, "Optional user-approved location attachment.");
    add(permissions, "media.audio", "media", MelsarenPermissionRisk.SENSITIVE, "Decode and play local audio media.");
    add(permissions, "media.audio.optional", "media", MelsarenPermissionRisk.SENSITIVE, "Optionally decode and preview local audio media.");
    add(permissions, "audio.playback", "media", MelsarenPermissionRisk.LOW, "Control local media playback state.");
    add(permissions, "audio", "media", MelsarenPermissionRisk.LOW, "Play local app audio.");
    add(permissions, "system.bars", "system", MelsarenPermissionRisk.LOW, "Adjust system bar presentation.");
    add(permissions, "device", "device", MelsarenPermissionRisk.SENSITIVE, "Read coarse device status.");
    add(permissions, "share", "system", MelsarenPermissionRisk.SENSITIVE, "Send content to user-selected share targets.");
    add(permissions, "printer", "device", MelsarenPermissionRisk.SENSITIVE, "Print to user-selected printers.");
    add(permissions, "scanner", "device", MelsarenPermissionRisk.SENSITIVE, "Scan from user-selected scanner devices.");
    add(permissions, "payments", "payments", MelsarenPermissionRisk.DANGEROUS, "Request user-approved payment flows.");
    // Copies into an unmodifiable map, so the static field cannot be changed after initialisation.
    return Map.copyOf(permissions);
  }

  /**
   * Building the definition first runs the name check, so a malformed catalogue entry would fail
   * class initialisation.
   */
  private static void add(
      Map<String, MelsarenPermissionDefinition> permissions,
      String name,
      String group,
      MelsarenPermissionRisk risk,
      String description
  ) {
    MelsarenPermissionDefinition definition =
        new MelsarenPermissionDefinition(name, group, risk, description);
    // Keys come from definition.name(), the trimmed name; adding the same name twice would keep
    // only the later definition.
    permissions.put(definition.name(), definition);
  }
}
