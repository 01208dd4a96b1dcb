/*
 * Loads an installed package from its directory and rejects it with JvlPackageException at the
 * first failed check. load first requires all five metadata files to exist, then reads four of
 * them as text and pulls the required fields through JvlJson. The icon is loaded during that
 * extraction, so icon errors come before runtime, id, SoftID, permission and entry checks.
 * Permission reasons are found with regular expressions over the raw permissions.json text. A
 * fully checked package becomes an immutable JvlInstalledApp.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.identity.SoftId;
import io.melsaren.runtime.permissions.MelsarenPermissionRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JvlInstalledAppRepository {
  private JvlInstalledAppRepository() {
  }

  public static JvlInstalledApp load(Path installRoot) {
    Path root = installRoot.toAbsolutePath().normalize();
    // All five files are checked before any read, so a missing one yields a message naming it.
    // openlogs.policy.json only has to exist and is not read here.
    requireFile(root.resolve("manifest.json"), "manifest.json");
    requireFile(root.resolve("permissions.json"), "permissions.json");
    requireFile(root.resolve("law.json"), "law.json");
    requireFile(root.resolve("openlogs.policy.json"), "openlogs.policy.json");
    requireFile(root.resolve("signature.jws"), "signature.jws");

    String manifest = read(root.resolve("manifest.json"));
    String permissionsJson = read(root.resolve("permissions.json"));
    String law = read(root.resolve("law.json"));
    String signature = read(root.resolve("signature.jws"));

    String appId = JvlJson.requiredString(manifest, "id", "manifest.json");
    String name = JvlJson.requiredString(manifest, "name", "manifest.json");
    String version = JvlJson.requiredString(manifest, "version", "manifest.json");
    String runtime = JvlJson.requiredString(manifest, "runtime", "manifest.json");
    String entry = JvlPackageValidator.normalizeAppEntry(JvlJson.requiredString(manifest, "entry", "manifest.json"));
    String minRuntime = JvlJson.requiredString(manifest, "minRuntime", "manifest.json");
    // The publisher SoftID comes from the manifest key softId; the label makes error messages call
    // it the author.
    String publisher = JvlJson.requiredString(manifest, "softId", "manifest.json author");
    List<String> permissions = JvlJson.stringArray(manifest, "permissions");
    JvlPackageIcon icon = loadIcon(root, JvlJson.string(manifest, "icon"));
    String signatureAlg = JvlJson.requiredString(signature, "alg", "signature.jws");
    String signaturePublisher = JvlJson.requiredString(signature, "publisher", "signature.jws");
    String signaturePayloadSha256 = JvlJson.requiredString(signature, "payloadSha256", "signature.jws");
    String signatureKeySha256 = JvlJson.string(signature, "keySha256");

    if (!"melsaren".equals(runtime)) {
      throw new JvlPackageException("manifest.json runtime must be 'melsaren', got: " + runtime);
    }
    JvlPackageValidator.requireVersion(minRuntime);
    JvlPackageValidator.requireRuntimeCompatible(minRuntime);
    // App ids need at least two dot-separated segments, each starting with a letter: "com.notes"
    // passes, while "notes" and "com.1notes" fail.
    if (!appId.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
      throw new JvlPackageException("Invalid Melsaren app id: " + appId);
    }
    if (!SoftId.isValid(publisher)) {
      throw new JvlPackageException("SoftID must look like ~developer, got: " + publisher);
    }
    if (!SoftId.isValid(signaturePublisher)) {
      throw new JvlPackageException("signature.jws publisher must look like ~developer, got: " + signaturePublisher);
    }
    // Both SoftIDs must be valid and must match exactly, including case.
    if (!publisher.equals(signaturePublisher)) {
      throw new JvlPackageException("signature.jws publisher must match manifest author SoftID: " + publisher);
    }
    if (permissions.isEmpty()) {
      throw new JvlPackageException("manifest.json must declare at least one Melsaren permission");
    }
    // law.json only has to carry id, version and title strings; their values are not kept.
    JvlJson.requiredString(law, "id", "law.json");
    JvlJson.requiredString(law, "version", "law.json");
    JvlJson.requiredString(law, "title", "law.json");
    validatePermissionDetails(permissions, permissionsJson);
    // Runs after the permission checks. An entry that normalizes outside root is reported the same
    // way as a missing entry file.
    requireContainedFile(root, entry);

    // The permission list is copied into an immutable list. icon is null when the manifest names
    // none and meta/icon.visig.json is absent.
    return new JvlInstalledApp(
        new JvlPackageInfo(
            appId,
            name,
            version,
            entry,
            publisher,
            minRuntime,
            List.copyOf(permissions),
            icon,
            signaturePayloadSha256,
            signatureAlg,
            signaturePublisher,
            signatureKeySha256),
        root);
  }

  public static JvlInstalledApp load(Path store, String appId, String version) {
    // Installed packages are looked up at store/apps/<appId>/<version>.
    return load(store.toAbsolutePath().normalize().resolve("apps").resolve(appId).resolve(version));
  }

  private static JvlPackageIcon loadIcon(Path root, String requestedPath) {
    String path = requestedPath == null ? "" : requestedPath.trim();
    // With no requested path, the canonical icon is used if that file exists; otherwise the
    // package has no icon and null is returned.
    if (path.isBlank()) {
      if (Files.isRegularFile(root.resolve(JvlPackageIcon.CANONICAL_PATH))) {
        path = JvlPackageIcon.CANONICAL_PATH;
      } else {
        return null;
      }
    }
    String normalized = JvlPackageValidator.normalizeZipEntry(path);
    // The normalized path must sit under meta/ and end in .visig.json, as "meta/icon.visig.json"
    // does.
    if (!normalized.startsWith("meta/") || !normalized.endsWith(".visig.json")) {
      throw new JvlPackageException("Package icon must be a VISIG metadata file under meta/: " + path);
    }
    Path icon = root.resolve(normalized).normalize();
    // The resolved icon must stay under root and must be a regular file.
    if (!icon.startsWith(root) || !Files.isRegularFile(icon)) {
      throw new JvlPackageException("Installed app icon is missing: " + normalized);
    }
    String iconJson = read(icon);
    String token = JvlJson.requiredString(iconJson, "token", normalized);
    // Tokens start with a letter or ~ and may have further dotted segments: "app.notes" and
    // "~dev.tool" pass, "1app" fails.
    if (!token.matches("[A-Za-z~][A-Za-z0-9_~-]*(\\.[A-Za-z0-9_~-]+)*")) {
      throw new JvlPackageException("Invalid VISIG icon token in " + normalized + ": " + token);
    }
    String mode = JvlJson.string(iconJson, "mode");
    // mode and version are optional. A blank mode reaches JvlPackageIcon, which stores it as
    // "expanded", and a blank version is stored there as "v2".
    if (!mode.isBlank() && !"compact".equalsIgnoreCase(mode) && !"expanded".equalsIgnoreCase(mode)) {
      throw new JvlPackageException("VISIG icon mode must be compact or expanded in " + normalized);
    }
    String version = JvlJson.string(iconJson, "version");
    // An optional leading v, then a letter or digit, then letters, digits, underscores, dots or
    // hyphens: "1.0.3" passes, "-x" fails.
    if (!version.isBlank() && !version.matches("v?[A-Za-z0-9][A-Za-z0-9_.-]*")) {
      throw new JvlPackageException("Invalid VISIG icon version in " + normalized + ": " + version);
    }
    return new JvlPackageIcon(normalized, token, mode, version);
  }

  private static void requireFile(Path path, String label) {
    if (!Files.isRegularFile(path)) {
      throw new JvlPackageException("Installed app is missing " + label + ": " + path);
    }
  }

  private static void requireContainedFile(Path root, String entry) {
    Path path = root.resolve(entry).normalize();
    if (!path.startsWith(root) || !Files.isRegularFile(path)) {
      throw new JvlPackageException("Installed app entry is missing: " + entry);
    }
  }

  private static void validatePermissionDetails(List<String> declared, String permissionsJson) {
    // Each declared permission is checked in manifest order, and the first failure stops the load.
    Set<String> permissionDetails = JvlPackageValidator.permissionNames(permissionsJson);
    for (String permission : declared) {
      // Names are lowercase dotted words: "storage.read" passes, while "Storage.read" and
      // "storage." fail.
      if (!permission.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
        throw new JvlPackageException("Invalid permission name: " + permission);
      }
      if (!permissionDetails.contains(permission)) {
        throw new JvlPackageException("permissions.json is missing details for permission: " + permission);
      }
      var definition = MelsarenPermissionRegistry.describe(permission);
      // Only permissions whose registry definition asks for a clear explanation need a non-blank
      // reason in permissions.json.
      if (definition.requiresClearExplanation() && permissionReason(permissionsJson, permission).isBlank()) {
        throw new JvlPackageException("permissions.json must explain permission: " + permission);
      }
    }
  }

  private static String permissionReason(String permissions, String permission) {
    // Each match runs from a '{' to the next '}', so a name and its reason are read only from the
    // same innermost brace pair. The first object whose name equals the permission supplies the
    // reason; "" is returned when no object does.
    Matcher object = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL).matcher(permissions == null ? "" : permissions);
    while (object.find()) {
      String body = object.group(1);
      if (permission.equals(jsonString(body, "name"))) {
        return jsonString(body, "reason");
      }
    }
    return "";
  }

  private static String jsonString(String json, String key) {
    // Matches the first quoted value for the key, allowing backslash escapes inside it. It then
    // undoes the escapes for quote, backslash, newline, carriage return and tab and trims the
    // result, so a whitespace-only reason counts as blank. A missing key gives "".
    Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
        .matcher(json == null ? "" : json);
    return matcher.find()
        ? matcher.group(1)
        .replace("\\\"", "\"")
        .replace("\\\\", "\\")
        .replace("\\n", "\n")
        .replace("\\r", "\r")
        .replace("\\t", "\t")
        .trim()
        : "";
  }

  private static String read(Path path) {
    try {
      // Files.readString decodes as UTF-8. I/O errors become JvlPackageException with the cause
      // attached.
      return java.nio.file.Files.readString(path);
    } catch (IOException exception) {
      throw new JvlPackageException("Could not read " + path + ": " + exception.getMessage(), exception);
    }
  }
}
