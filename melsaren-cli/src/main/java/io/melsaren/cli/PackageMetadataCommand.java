/*
 * Implements the law and permissions subcommands, which check package metadata JSON from a loose
 * file, from an entry inside a .jvlpkg package, or from the current project's package folder. Each
 * command normalises its action word, resolves a Source through source or packageEntry, validates
 * it, and prints a summary only after validation passes. The JSON is not parsed: regex helpers
 * pull out string fields, string arrays and name/reason pairs wherever matching text appears,
 * whatever the nesting.
 */
package io.melsaren.cli;

import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInfo;
import io.melsaren.runtime.packages.JvlPackageValidator;
import io.melsaren.runtime.permissions.MelsarenPermissionDefinition;
import io.melsaren.runtime.permissions.MelsarenPermissionRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PackageMetadataCommand {
    private PackageMetadataCommand() {
    }

    /**
     * The action goes through kebab, so Validate and VALIDATE also match, and an action with no
     * letters or digits fails inside kebab. When no path follows the action, the project's
     * law.json is used.
     */
    static void law(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty() || args.has("--help") || args.has("-h")) {
            lawHelp();
            return;
        }
        String action = NameStyle.kebab(positional.get(0));
        if (!"validate".equals(action) && !"check".equals(action)) {
            throw new CliException("Unknown law action '" + positional.get(0) + "'. Run: melsaren law --help");
        }
        Source source = source(cwd, positional.size() > 1 ? positional.get(1) : "", "law.json");
        validateLaw(source.content(), source.label());
        System.out.println("Validated Law: " + string(source.content(), "id"));
        System.out.println("  title: " + string(source.content(), "title"));
        System.out.println("  source: " + source.label());
    }

    /**
     * The manifest and its permissions file are resolved separately, but nothing is printed until
     * validatePermissions passes, so a failing check prints no partial summary.
     */
    static void permissions(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty() || args.has("--help") || args.has("-h")) {
            permissionsHelp();
            return;
        }
        String action = NameStyle.kebab(positional.get(0));
        if (!"check".equals(action) && !"validate".equals(action)) {
            throw new CliException("Unknown permissions action '" + positional.get(0) + "'. Run: melsaren permissions --help");
        }
        Source manifest = source(cwd, positional.size() > 1 ? positional.get(1) : "", "manifest.json");
        Source permissions = pairedPermissionsSource(cwd, positional.size() > 1 ? positional.get(1) : "", manifest);
        List<String> declared = stringArray(manifest.content(), "permissions");
        Set<String> details = permissionNames(permissions.content());
        validatePermissions(manifest.content(), permissions.content(), manifest.label(), permissions.label());
        System.out.println("Checked permissions: " + declared.size());
        System.out.println("  declared: " + String.join(", ", declared));
        System.out.println("  detailed: " + String.join(", ", details));
        for (String permission : declared) {
            // Risk and approval flags come from the runtime registry, not from the package's
            // permissions.json.
            MelsarenPermissionDefinition definition = MelsarenPermissionRegistry.describe(permission);
            System.out.println("  " + permission
                    + ": risk=" + definition.risk().name().toLowerCase()
                    + ", clearExplanation=" + definition.requiresClearExplanation()
                    + ", specialApproval=" + definition.requiresSpecialApproval());
        }
        System.out.println("  source: " + manifest.label());
    }

    /**
     * A package path reads permissions.json from the same package, which is validated a second
     * time. A file named manifest.json uses a sibling permissions.json when one exists. Otherwise
     * this falls back to source: with no path that means the project's permissions.json, and with
     * a path it means the requested file itself, read as both manifest and permissions.
     */
    private static Source pairedPermissionsSource(Path cwd, String requested, Source manifest) {
        if (!requested.isBlank() && requested.endsWith(".jvlpkg")) {
            return packageEntry(cwd.resolve(requested).toAbsolutePath().normalize(), "permissions.json");
        }
        if (manifest.path() != null && "manifest.json".equals(manifest.path().getFileName().toString())) {
            Path permissions = manifest.path().resolveSibling("permissions.json");
            if (Files.isRegularFile(permissions)) {
                return fileSource(permissions);
            }
        }
        return source(cwd, requested, "permissions.json");
    }

    /**
     * The .jvlpkg suffix alone decides whether a requested path is opened as a package, and any
     * other path must be an existing regular file. A blank request reads entry from the package
     * folder under the project's Melsaren path.
     */
    private static Source source(Path cwd, String requested, String entry) {
        if (!requested.isBlank()) {
            Path path = cwd.resolve(requested).toAbsolutePath().normalize();
            if (requested.endsWith(".jvlpkg")) {
                return packageEntry(path, entry);
            }
            if (Files.isRegularFile(path)) {
                return fileSource(path);
            }
            throw new CliException("Metadata source not found: " + path);
        }
        Path root = FileSupport.requireProjectRoot(cwd);
        return fileSource(FileSupport.melsarenPath(root).resolve("package").resolve(entry));
    }

    /**
     * Validates the whole package before reading entries, so a broken package fails even when the
     * wanted entry is fine. The label takes the form package!entry, and path stays null, which
     * stops pairedPermissionsSource from looking for a sibling file.
     */
    private static Source packageEntry(Path packageFile, String entry) {
        try {
            JvlPackageInfo info = JvlPackageValidator.validate(packageFile);
            Map<String, byte[]> entries = JvlPackageValidator.readEntries(packageFile);
            byte[] bytes = entries.get(entry);
            if (bytes == null) {
                throw new CliException("Package is missing required entry: " + entry);
            }
            return new Source(packageFile + "!" + entry, null, new String(bytes, StandardCharsets.UTF_8), info);
        } catch (JvlPackageException e) {
            throw new CliException(e.getMessage());
        }
    }

    /**
     * This check matters for the blank-path case in source, whose path is never checked before it
     * reaches here.
     */
    private static Source fileSource(Path path) {
        if (!Files.isRegularFile(path)) {
            throw new CliException("Metadata file not found: " + path);
        }
        return new Source(path.toString(), path, FileSupport.read(path), null);
    }

    /**
     * The id must be law. followed by at least two more segments, so law.tax.income passes and
     * law.tax fails. The version needs three numeric parts and an optional suffix, as in 1.2.3 or
     * 1.2.3-rc.1. For articles, only the quoted key text is looked for.
     */
    private static void validateLaw(String law, String source) {
        String id = requiredString(law, "id", source);
        String version = requiredString(law, "version", source);
        requiredString(law, "title", source);
        if (!id.matches("law\\.[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new CliException(source + " has invalid law id: " + id);
        }
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new CliException(source + " has invalid law version: " + version);
        }
        if (!law.contains("\"articles\"")) {
            throw new CliException(source + " must include an articles array");
        }
    }

    /**
     * Every declared name must be lowercase dotted words such as storage.read, and must appear
     * among the name fields of the permissions file. Where the registry marks a permission as
     * needing a clear explanation, it must also have a non-blank reason. The first failure stops
     * the check.
     */
    private static void validatePermissions(String manifest, String permissions, String manifestSource, String permissionsSource) {
        List<String> declared = stringArray(manifest, "permissions");
        if (declared.isEmpty()) {
            throw new CliException(manifestSource + " must declare at least one Melsaren permission");
        }
        Set<String> details = permissionNames(permissions);
        if (details.isEmpty()) {
            throw new CliException(permissionsSource + " must include permission objects with name fields");
        }
        for (String permission : declared) {
            if (!permission.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
                throw new CliException("Invalid permission name: " + permission);
            }
            if (!details.contains(permission)) {
                throw new CliException(permissionsSource + " is missing details for permission: " + permission);
            }
            MelsarenPermissionDefinition definition = MelsarenPermissionRegistry.describe(permission);
            if (definition.requiresClearExplanation() && permissionReason(permissions, permission).isBlank()) {
                throw new CliException(permissionsSource + " must explain permission: " + permission);
            }
        }
    }

    /**
     * A field holding only spaces counts as missing, because string trims its result.
     */
    private static String requiredString(String json, String key, String source) {
        String value = string(json, key);
        if (value.isBlank()) {
            throw new CliException(source + " is missing required string field: " + key);
        }
        return value;
    }

    /**
     * Returns the first "key": "value" pair found anywhere in the text, unescaped and trimmed. It
     * returns an empty string when the key is absent or its value is not a quoted string. Escaped
     * quotes stay inside the matched value.
     */
    private static String string(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json == null ? "" : json);
        return matcher.find() ? unescape(matcher.group(1)).trim() : "";
    }

    /**
     * The array body ends at the first ], and every quoted string inside it is collected in order,
     * so ["a", "b"] yields a and b. A missing key gives an empty list.
     */
    private static List<String> stringArray(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\[(.*?)]", Pattern.DOTALL).matcher(json == null ? "" : json);
        if (!matcher.find()) {
            return List.of();
        }
        List<String> values = new ArrayList<>();
        Matcher item = Pattern.compile("\"((?:\\\\.|[^\"])*)\"").matcher(matcher.group(1));
        while (item.find()) {
            values.add(unescape(item.group(1)));
        }
        return values;
    }

    /**
     * Collects every name string in the document in first-seen order, with duplicates collapsed.
     */
    private static Set<String> permissionNames(String permissions) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("\"name\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(permissions == null ? "" : permissions);
        while (matcher.find()) {
            names.add(unescape(matcher.group(1)));
        }
        return names;
    }

    /**
     * Each lazy match runs from a { to the nearest following }, and matches do not overlap. The
     * reason comes from the first body whose name equals permission exactly, and an empty string
     * means no such body was found.
     */
    private static String permissionReason(String permissions, String permission) {
        Matcher object = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL).matcher(permissions == null ? "" : permissions);
        while (object.find()) {
            String body = object.group(1);
            if (permission.equals(string(body, "name"))) {
                return string(body, "reason");
            }
        }
        return "";
    }

    private static String unescape(String value) {
        return value
                .replace("\\\"", "\"")
                .replace("\\\\", "\\")
                .replace("\\n", "\n")
                .replace("\\r", "\r")
                .replace("\\t", "\t");
    }

    private static void lawHelp() {
        System.out.println("""
                Usage:
                  melsaren law validate [file|file.jvlpkg]

                When no path is provided, validates src/main/melsaren/package/law.json for the current project.
                """);
    }

    private static void permissionsHelp() {
        System.out.println("""
                Usage:
                  melsaren permissions check [manifest.json|file.jvlpkg]

                When no path is provided, checks src/main/melsaren/package/manifest.json against permissions.json.
                """);
    }

    /**
     * label names the source in messages. path is null for package entries, and packageInfo is set
     * only for them.
     */
    private record Source(String label, Path path, String content, JvlPackageInfo packageInfo) {
    }
}
