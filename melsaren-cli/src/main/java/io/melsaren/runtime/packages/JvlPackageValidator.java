/*
 * Checks a .jvlpkg zip archive and returns a JvlPackageInfo describing it, reporting problems by
 * throwing JvlPackageException. validate reads every file entry into memory through readEntries
 * and confirms the fixed root files. It then pulls manifest fields, checks their formats and
 * runtime compatibility, and checks the permissions, the optional icon and the signature. The
 * signature step hashes the entries through payloadSha256. For the Ed25519 algorithm it also
 * verifies a signature over the text built by publisherSigningPayload, so a signing tool must
 * reproduce both the hash and that text exactly. The class holds no state and all of its members
 * are static.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.identity.SoftId;
import io.melsaren.runtime.permissions.MelsarenPermissionDefinition;
import io.melsaren.runtime.permissions.MelsarenPermissionRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class JvlPackageValidator {
    /**
     * 250 MiB cap, applied both to each entry while it is read and to the running sum of all entry
     * sizes.
     */
    public static final long MAX_PACKAGE_BYTES = 250L * 1024L * 1024L;
    /**
     * Compared against the manifest's minRuntime; a package needing a higher major, minor or patch
     * number than this is rejected.
     */
    public static final String CURRENT_RUNTIME_VERSION = "0.1.0";
    /**
     * Root-level names checked before any content is parsed; the manifest's law and signature
     * fields may point to other root files, which are checked separately later.
     */
    private static final List<String> REQUIRED_ROOT_FILES = List.of(
            "manifest.json",
            "permissions.json",
            "law.json",
            "openlogs.policy.json",
            "signature.jws");

    private JvlPackageValidator() {
    }

    /**
     * Entries are read and the required root files confirmed before utf8 runs, because utf8 on an
     * absent entry would pass null to the String constructor. Manifest fields are extracted first
     * and format-checked afterwards, so a missing field is reported before a malformed one. The
     * signer's publisher must finally equal the manifest's softId.
     */
    public static JvlPackageInfo validate(Path packageFile) {
        if (!Files.isRegularFile(packageFile)) {
            throw new JvlPackageException("Package not found: " + packageFile);
        }
        // Only the file name suffix is checked here; the contents are judged by the zip reading
        // that follows.
        if (!packageFile.getFileName().toString().endsWith(".jvlpkg")) {
            throw new JvlPackageException("Expected a .jvlpkg file: " + packageFile);
        }

        Map<String, byte[]> entries = readEntries(packageFile);
        for (String required : REQUIRED_ROOT_FILES) {
            requireEntry(entries, required);
        }

        String manifest = utf8(entries, "manifest.json");
        String permissions = utf8(entries, "permissions.json");
        String law = utf8(entries, "law.json");
        String signature = utf8(entries, "signature.jws");

        String appId = JvlJson.requiredString(manifest, "id", "manifest.json");
        String name = JvlJson.requiredString(manifest, "name", "manifest.json");
        String version = JvlJson.requiredString(manifest, "version", "manifest.json");
        String runtime = JvlJson.requiredString(manifest, "runtime", "manifest.json");
        // The entry must pass the zip-name rules and sit under app/ before requireEntry on the
        // next block looks it up in the archive.
        String entry = normalizeAppEntry(JvlJson.requiredString(manifest, "entry", "manifest.json"));
        String minRuntime = JvlJson.requiredString(manifest, "minRuntime", "manifest.json");
        String publisher = JvlJson.requiredString(manifest, "softId", "manifest.json author");
        // Law and signature names must be plain root names, so "docs/law.json" is refused by
        // normalizeRootFile even if that entry exists.
        String lawPath = normalizeRootFile(JvlJson.requiredString(manifest, "law", "manifest.json"));
        String signaturePath = normalizeRootFile(JvlJson.requiredString(manifest, "signature", "manifest.json"));
        // Returns null when the manifest names no icon and the archive has no default icon file.
        JvlPackageIcon icon = validateIcon(entries, JvlJson.string(manifest, "icon"));

        requireAppId(appId);
        requireVersion(version);
        requireVersion(minRuntime);
        // Example: minRuntime "0.2.0" against "0.1.0" differs at the minor part (2 > 1) and is
        // rejected; "0.1.0-beta" drops its suffix, compares equal and passes.
        requireRuntimeCompatible(minRuntime);
        requireSoftId(publisher);
        if (!"melsaren".equals(runtime)) {
            throw new JvlPackageException("manifest.json runtime must be 'melsaren', got: " + runtime);
        }
        requireEntry(entries, entry);
        requireEntry(entries, lawPath);
        requireEntry(entries, signaturePath);
        // law.json only needs these three string fields to be present; their values are not
        // examined further here.
        JvlJson.requiredString(law, "id", "law.json");
        JvlJson.requiredString(law, "version", "law.json");
        JvlJson.requiredString(law, "title", "law.json");
        validatePermissions(manifest, permissions);
        // appId and version are passed in so that an Ed25519 signature is checked against this
        // manifest's id and version, not just the content hash.
        SignatureInfo signatureInfo = validateSignature(entries, signature, appId, version);
        // The signature's publisher has already passed requireSoftId inside validateSignature;
        // this equality ties it to the author declared in the manifest.
        if (!publisher.equals(signatureInfo.publisher())) {
            throw new JvlPackageException("signature.jws publisher must match manifest author SoftID: " + publisher);
        }

        // The permission list is copied into an unmodifiable list, and keySha256 is empty unless
        // the package used the Ed25519 algorithm.
        return new JvlPackageInfo(appId, name, version, entry, publisher, minRuntime,
                List.copyOf(JvlJson.stringArray(manifest, "permissions")), icon, signatureInfo.payloadSha256(),
                signatureInfo.alg(), signatureInfo.publisher(), signatureInfo.keySha256());
    }

    /**
     * Builds a name-to-bytes map in archive order, storing only non-directory entries. Any name
     * refused by normalizeZipEntry aborts the whole read.
     */
    public static Map<String, byte[]> readEntries(Path packageFile) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        long total = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(packageFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = normalizeZipEntry(entry.getName());
                // Names are compared after normalization, so "app\\main.js" and "app/main.js"
                // count as the same entry.
                if (entries.containsKey(name)) {
                    throw new JvlPackageException("Duplicate package entry: " + name);
                }
                if (entry.isDirectory()) {
                    continue;
                }
                byte[] bytes = readEntry(zip);
                // Example: two 200 MiB entries each pass readEntry's per-entry cap, but the second
                // brings the total to 400 MiB, which exceeds the cap and aborts the read.
                total += bytes.length;
                if (total > MAX_PACKAGE_BYTES) {
                    throw new JvlPackageException("Package exceeds maximum supported size of " + MAX_PACKAGE_BYTES + " bytes");
                }
                entries.put(name, bytes);
            }
        } catch (IOException e) {
            // Wraps I/O errors with the package path and the original message, keeping the cause.
            throw new JvlPackageException("Could not read package " + packageFile + ": " + e.getMessage(), e);
        }
        return entries;
    }

    /**
     * Hashes every entry except signature.jws, sorted by name so that archive order does not
     * change the result. Each entry feeds its UTF-8 name, a zero byte marking where the name ends,
     * its bytes and a newline. The lowercase hex result is 64 characters long.
     */
    public static String payloadSha256(Map<String, byte[]> entries) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, byte[]> item : entries.entrySet().stream()
                    .filter(entry -> !"signature.jws".equals(entry.getKey()))
                    .sorted(Map.Entry.comparingByKey())
                    .toList()) {
                digest.update(item.getKey().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(item.getValue());
                digest.update((byte) '\n');
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new JvlPackageException("SHA-256 is not available: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the exact text an Ed25519 publisher signs: a header line followed by four key=value
     * lines joined by newlines. The text block strips the common indentation, and trim removes its
     * trailing newline. Signers must reproduce these bytes exactly in UTF-8.
     */
    public static String publisherSigningPayload(String appId, String version, String publisher, String payloadSha256) {
        return """
                melsaren-package-signature-v1
                appId=%s
                version=%s
                publisher=%s
                payloadSha256=%s
                """.formatted(appId, version, publisher, payloadSha256).trim();
    }

    /**
     * Turns backslashes into slashes, then refuses absolute paths, any colon (as in "C:/x"), any
     * ".." segment and blank names; null becomes "" and is refused. Example: "app\\..\\x" becomes
     * "app/../x" and fails. Whitespace is kept here, and only the callers that trim remove it.
     */
    public static String normalizeZipEntry(String name) {
        String normalized = name == null ? "" : name.replace('\\', '/');
        if (normalized.startsWith("/") || normalized.contains(":") || hasParentPathSegment(normalized)
                || normalized.isBlank()) {
            throw new JvlPackageException("Unsafe package entry: " + name);
        }
        return normalized;
    }

    /**
     * Example: " app/main.js " is trimmed to "app/main.js" and accepted, while "lib/main.js" is
     * rejected.
     */
    public static String normalizeAppEntry(String entry) {
        String normalized = normalizeZipEntry(entry == null ? "" : entry.trim());
        if (!normalized.startsWith("app/")) {
            throw new JvlPackageException("Package entry must live under app/: " + entry);
        }
        return normalized;
    }

    /**
     * Reads the current zip entry in 8 KiB chunks until read returns -1 at the end of that entry.
     * It stops as soon as the buffer passes the cap, so one oversized entry is refused before it
     * is fully held in memory.
     */
    private static byte[] readEntry(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            if (out.size() > MAX_PACKAGE_BYTES) {
                throw new JvlPackageException("Package exceeds maximum supported size of " + MAX_PACKAGE_BYTES + " bytes");
            }
        }
        return out.toByteArray();
    }

    /**
     * Example: "law.json" passes, while "meta/law.json" is refused because it contains a slash.
     */
    private static String normalizeRootFile(String entry) {
        String normalized = normalizeZipEntry(entry == null ? "" : entry.trim());
        if (normalized.contains("/")) {
            throw new JvlPackageException("Package root file must not include directories: " + entry);
        }
        return normalized;
    }

    private static void requireEntry(Map<String, byte[]> entries, String entry) {
        if (!entries.containsKey(entry)) {
            throw new JvlPackageException("Package is missing required entry: " + entry);
        }
    }

    /**
     * Callers must confirm the entry exists first; there is no null handling here.
     */
    private static String utf8(Map<String, byte[]> entries, String entry) {
        return new String(entries.get(entry), StandardCharsets.UTF_8);
    }

    /**
     * Each declared permission must be lowercase and dot-separated, like "net.http" ("Net.http" or
     * "net..http" fail). It must also have its name in permissions.json. When its registry
     * definition requires a clear explanation, it needs a non-blank reason found by
     * permissionReason. Names listed only in permissions.json are not rejected.
     */
    private static void validatePermissions(String manifest, String permissions) {
        List<String> declared = JvlJson.stringArray(manifest, "permissions");
        if (declared.isEmpty()) {
            throw new JvlPackageException("manifest.json must declare at least one Melsaren permission");
        }
        Set<String> permissionDetails = permissionNames(permissions);
        if (permissionDetails.isEmpty()) {
            throw new JvlPackageException("permissions.json must include permission objects with name fields");
        }
        for (String permission : declared) {
            if (!permission.matches("[a-z][a-z0-9]*(\\.[a-z][a-z0-9]*)*")) {
                throw new JvlPackageException("Invalid permission name: " + permission);
            }
            if (!permissionDetails.contains(permission)) {
                throw new JvlPackageException("permissions.json is missing details for permission: " + permission);
            }
            MelsarenPermissionDefinition definition = MelsarenPermissionRegistry.describe(permission);
            if (definition.requiresClearExplanation() && permissionReason(permissions, permission).isBlank()) {
                throw new JvlPackageException("permissions.json must explain permission: " + permission);
            }
        }
    }

    /**
     * With no path requested, falls back to meta/icon.visig.json if that file is present, and
     * otherwise returns null. Any icon must sit under meta/, end in .visig.json and carry a token;
     * mode and version are optional. Example: "meta/app.visig.json" with token "~dev.logo" passes,
     * while "icons/app.visig.json" is refused.
     */
    static JvlPackageIcon validateIcon(Map<String, byte[]> entries, String requestedPath) {
        String path = requestedPath == null ? "" : requestedPath.trim();
        if (path.isBlank()) {
            if (!entries.containsKey("meta/icon.visig.json")) {
                return null;
            }
            path = "meta/icon.visig.json";
        }
        String normalized = normalizeZipEntry(path);
        if (!normalized.startsWith("meta/") || !normalized.endsWith(".visig.json")) {
            throw new JvlPackageException("Package icon must be a VISIG metadata file under meta/: " + path);
        }
        requireEntry(entries, normalized);
        String iconJson = utf8(entries, normalized);
        String token = JvlJson.requiredString(iconJson, "token", normalized);
        if (!token.matches("[A-Za-z~][A-Za-z0-9_~-]*(\\.[A-Za-z0-9_~-]+)*")) {
            throw new JvlPackageException("Invalid VISIG icon token in " + normalized + ": " + token);
        }
        String mode = JvlJson.string(iconJson, "mode");
        // Compared without regard to case, but the stored mode keeps the spelling given, so
        // "Compact" stays capitalized.
        if (!mode.isBlank() && !"compact".equalsIgnoreCase(mode) && !"expanded".equalsIgnoreCase(mode)) {
            throw new JvlPackageException("VISIG icon mode must be compact or expanded in " + normalized);
        }
        String version = JvlJson.string(iconJson, "version");
        // Example: "v1.2" passes; "-beta" fails because the first character after the optional v
        // must be a letter or digit.
        if (!version.isBlank() && !version.matches("v?[A-Za-z0-9][A-Za-z0-9_.-]*")) {
            throw new JvlPackageException("Invalid VISIG icon version in " + normalized + ": " + version);
        }
        return new JvlPackageIcon(normalized, token, mode, version);
    }

    /**
     * Regex scan rather than a JSON parser: it collects the string value of every "name" key
     * anywhere in the text, including nested objects, and unescapes only \" and \\. The set drops
     * duplicates and keeps the order in which names were first seen.
     */
    static Set<String> permissionNames(String permissions) {
        Set<String> names = new LinkedHashSet<>();
        Matcher matcher = Pattern.compile("\"name\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                .matcher(permissions);
        while (matcher.find()) {
            names.add(matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return names;
    }

    /**
     * Cuts the text into pieces that run from a "{" to the next "}" and returns the trimmed reason
     * from the first piece whose name equals the permission. If no piece matches, it returns "",
     * which validatePermissions treats as a missing explanation.
     */
    private static String permissionReason(String permissions, String permission) {
        Matcher object = Pattern.compile("\\{(.*?)\\}", Pattern.DOTALL).matcher(permissions == null ? "" : permissions);
        while (object.find()) {
            String body = object.group(1);
            if (permission.equals(jsonString(body, "name"))) {
                return jsonString(body, "reason");
            }
        }
        return "";
    }

    /**
     * Finds the first string value for the key (quoted with Pattern.quote so that it matches
     * literally), unescapes \", \\, \n, \r and \t, and trims it. Returns "" when the key is
     * absent, so callers test with isBlank.
     */
    private static String jsonString(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                .matcher(json == null ? "" : json);
        return matcher.find()
                ? matcher.group(1).replace("\\\"", "\"").replace("\\\\", "\\")
                        .replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t").trim()
                : "";
    }

    /**
     * Only an exact ".." segment counts: "app/../x" is true, while "..foo" or "a..b" are false.
     */
    private static boolean hasParentPathSegment(String path) {
        for (String segment : path.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts three algorithm names. For all of them the declared payloadSha256 must equal a fresh
     * hash of the entries, and the signer must pass requireSoftId. Only JVL-SOFTID-ED25519 adds a
     * cryptographic check through validateSoftIdSignature.
     */
    private static SignatureInfo validateSignature(Map<String, byte[]> entries, String signature, String appId, String version) {
        String alg = JvlJson.string(signature, "alg");
        if (alg.isBlank()) {
            throw new JvlPackageException("signature.jws is missing alg");
        }
        if (!"JVL-DEV-SHA256".equals(alg)
                && !"JVL-SOFTID-SHA256".equals(alg)
                && !"JVL-SOFTID-ED25519".equals(alg)) {
            throw new JvlPackageException("Unsupported package signature alg: " + alg);
        }
        String publisher = JvlJson.requiredString(signature, "publisher", "signature.jws");
        requireSoftId(publisher);
        String expected = JvlJson.requiredString(signature, "payloadSha256", "signature.jws");
        // signature.jws is left out of this hash, which lets that file record the hash of
        // everything else.
        String actual = payloadSha256(entries);
        if (!expected.equals(actual)) {
            throw new JvlPackageException("signature.jws payloadSha256 does not match package contents");
        }
        if ("JVL-SOFTID-ED25519".equals(alg)) {
            validateSoftIdSignature(signature, appId, version, publisher, expected);
        }
        // Only a verified signature vouches for its key; a hash-only one carries none.
        return new SignatureInfo(alg, publisher, expected,
                "JVL-SOFTID-ED25519".equals(alg) ? JvlJson.string(signature, "keySha256") : "");
    }

    /**
     * Requires keySha256 to be 64 lowercase hex characters and to equal the SHA-256 of the decoded
     * key bytes. The bytes are then parsed as an X.509-encoded Ed25519 key, and the signature is
     * verified over the UTF-8 text from publisherSigningPayload. Bad base64 makes the decoder
     * throw IllegalArgumentException; key parsing and verification errors arrive as
     * GeneralSecurityException.
     */
    private static void validateSoftIdSignature(String signatureJson, String appId, String version, String publisher, String payloadSha256) {
        String keySha256 = JvlJson.requiredString(signatureJson, "keySha256", "signature.jws");
        if (!keySha256.matches("[a-f0-9]{64}")) {
            throw new JvlPackageException("signature.jws keySha256 must be a 64 character hex digest");
        }
        String publicKeyBase64 = JvlJson.requiredString(signatureJson, "publicKeyBase64", "signature.jws");
        String signatureBase64 = JvlJson.requiredString(signatureJson, "signatureBase64", "signature.jws");
        try {
            byte[] publicKeyBytes = Base64.getDecoder().decode(publicKeyBase64);
            // The hash is checked before the key is parsed, so a key that differs from its
            // declared digest fails before any cryptographic work.
            if (!keySha256.equals(sha256(publicKeyBytes))) {
                throw new JvlPackageException("signature.jws keySha256 does not match publicKeyBase64");
            }
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(publisherSigningPayload(appId, version, publisher, payloadSha256).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(signatureBase64))) {
                throw new JvlPackageException("signature.jws SoftID signature verification failed");
            }
        } catch (IllegalArgumentException e) {
            throw new JvlPackageException("signature.jws contains invalid base64 signature material", e);
        } catch (GeneralSecurityException e) {
            throw new JvlPackageException("Could not verify SoftID package signature: " + e.getMessage(), e);
        }
    }

    /**
     * Needs at least two dot-separated segments, each starting with a letter: "org.demo.app"
     * passes, while "app" and "org.1x" fail.
     */
    private static void requireAppId(String appId) {
        if (!appId.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new JvlPackageException("Invalid Melsaren app id: " + appId);
        }
    }

    /**
     * MAJOR.MINOR.PATCH with at most one "-" or "+" suffix: "1.2.3" and "1.2.3-rc.1" pass, while
     * "1.2" fails.
     */
    static void requireVersion(String version) {
        if (!version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new JvlPackageException("Invalid package version: " + version);
        }
    }

    static void requireRuntimeCompatible(String minRuntime) {
        if (compareVersions(minRuntime, CURRENT_RUNTIME_VERSION) > 0) {
            throw new JvlPackageException("Package requires Melsaren runtime " + minRuntime
                    + " but current runtime is " + CURRENT_RUNTIME_VERSION);
        }
    }

    /**
     * Compares only the three numeric parts in order, so suffixes are ignored and "0.1.0-rc"
     * equals "0.1.0".
     */
    private static int compareVersions(String left, String right) {
        int[] leftParts = numericVersion(left);
        int[] rightParts = numericVersion(right);
        for (int i = 0; i < 3; i++) {
            int compare = Integer.compare(leftParts[i], rightParts[i]);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }

    private static int[] numericVersion(String version) {
        // Cuts at the first "-" or "+", so "1.4.2+build" keeps "1.4.2".
        String core = version == null ? "" : version.split("[-+]", 2)[0];
        String[] parts = core.split("\\.");
        return new int[]{parsePart(parts, 0), parsePart(parts, 1), parsePart(parts, 2)};
    }

    private static int parsePart(String[] parts, int index) {
        // A missing or blank part counts as 0, so "1" becomes {1, 0, 0}.
        return parts.length <= index || parts[index].isBlank() ? 0 : Integer.parseInt(parts[index]);
    }

    /**
     * Produces lowercase hex, which is the form the keySha256 pattern in validateSoftIdSignature
     * requires.
     */
    private static String sha256(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new JvlPackageException("SHA-256 is not available: " + e.getMessage(), e);
        }
    }

    private static void requireSoftId(String softId) {
        if (!SoftId.isValid(softId)) {
            throw new JvlPackageException("SoftID must look like ~developer, got: " + softId);
        }
    }

    /**
     * Two lowercase hex digits per byte; masking with 0xff stops negative bytes from
     * sign-extending, so -1 becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }

    /**
     * Carries the checked signature fields back to validate, which copies them into
     * JvlPackageInfo.
     */
    private record SignatureInfo(String alg, String publisher, String payloadSha256, String keySha256) {
    }
}
