/*
 * Builds, signs, checks and installs .jvlpkg zip packages. packageProject collects entries from
 * the package source folder and from resources into an insertion-ordered map. It adds a
 * development signature over the payload hash and writes the result through writeValidated. sign
 * reads a validated package back, drops its old signature and signs publisherSigningPayload with a
 * key file pair or a SoftID key store, then writes through writeValidated again. Both paths remove
 * signature.jws before hashing, so the hash covers every entry except the signature. verify and
 * install call the runtime validator and package manager, and install with --device validates
 * locally before pushing through adb.
 */
package io.melsaren.cli;

import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.identity.SoftIdKeyStore;
import io.melsaren.runtime.identity.SoftIdKind;
import io.melsaren.runtime.identity.SoftIdSignature;
import io.melsaren.runtime.json.Json;
import io.melsaren.runtime.packages.JvlPackageException;
import io.melsaren.runtime.packages.JvlPackageInfo;
import io.melsaren.runtime.packages.JvlPackageInstallOptions;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.packages.JvlPackageInstaller;
import io.melsaren.runtime.packages.JvlPackageManager;
import io.melsaren.runtime.packages.JvlPackageValidator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The `package`, `sign`, `verify` and `install` commands for .jvlpkg app packages.
 */
final class PackageCommand {
    /**
     * Folder on an Android device or emulator that `install --device` pushes packages to.
     */
    static final String DEVICE_PACKAGE_DIR = "/sdcard/Download/melsaren/";

    private PackageCommand() {
    }

    /**
     * A dotted source package is already a reverse-domain id and is used as is. A single-segment
     * package (the default "app") says nothing about the app, so the id comes from the artifact:
     * "app" with "my-app" gives "dev.melsaren.my_app".
     */
    static String defaultAppId(String sourcePackage, String artifactId) {
        // A null or undotted package builds the id from the artifact: "My App.v2" lowercases to
        // "my app.v2", the space and dot become underscores, and the result is
        // "dev.melsaren.my_app_v2".
        if (sourcePackage != null && sourcePackage.contains(".")) {
            return sourcePackage;
        }
        return "dev.melsaren." + artifactId.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    /**
     * Root entries come from src/main/melsaren/package (manifest, permissions, law, OpenLogs
     * policy, meta/**) and the app payload from src/main/resources under app/, so the created
     * index.html becomes the manifest entry app/index.html. The package gets a development
     * signature; `sign` replaces it with a SoftID one.
     */
    static void packageProject(Path cwd, Args args) {
        Path root = FileSupport.requireProjectRoot(cwd);
        Path packageSource = FileSupport.melsarenPath(root).resolve("package");
        Path manifestFile = packageSource.resolve("manifest.json");
        if (!Files.isRegularFile(manifestFile)) {
            throw new CliException("Package manifest not found: " + manifestFile);
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // Root entries go in first and app/ entries second. A file under package/app/ with the
        // same relative path as a resources file is replaced by the resources copy.
        addTree(entries, packageSource, "");
        addTree(entries, FileSupport.resourcesPath(root), "app/");
        // Any signature.jws in the package source is dropped so it is not hashed; a fresh one is
        // added after hashing.
        entries.remove("signature.jws");

        String manifest = FileSupport.read(manifestFile);
        String appId = Json.firstString(manifest, "id", "").trim();
        String version = Json.firstString(manifest, "version", "").trim();
        String softId = Json.firstString(manifest, "softId", "").trim();
        // --publisher defaults to the manifest's softId.
        String publisher = args.option("--publisher", softId);
        // The default is target/melsaren/packages/<id>-<version>.jvlpkg under the root, e.g.
        // dev.x-1.0.jvlpkg. An explicit --output is resolved against cwd, not the project root.
        Path output = args.option("--output", "").isBlank()
                ? root.resolve("target/melsaren/packages").resolve(appId + "-" + version + ".jvlpkg")
                : cwd.resolve(args.option("--output", "")).toAbsolutePath().normalize();
        // --force only lifts this check; writeValidated replaces the file in either case.
        if (Files.exists(output) && !args.has("--force")) {
            throw new CliException("Package already exists: " + output + " (use --force)");
        }
        // The hash is taken before signature.jws is put, so the signature is not part of its own
        // hash.
        entries.put("signature.jws", Templates.jvlDevSignature(publisher, JvlPackageValidator.payloadSha256(entries))
                .getBytes(StandardCharsets.UTF_8));
        // The printed id, version and algorithm come from the validated zip as written.
        JvlPackageInfo info = writeValidated(entries, output);
        System.out.println("Packaged " + info.appId() + " " + info.version() + " -> " + output);
        System.out.println("  signature: " + info.signatureAlg() + " (install with --dev-mode, or run: melsaren sign " + output + ")");
    }

    /**
     * Replaces signature.jws with a JVL-SOFTID-ED25519 signature over publisherSigningPayload. The
     * key is the SoftID key of the publisher and kind in --store (bound with `softid bind`), or a
     * `--key <name>.private.pkcs8` file with its `<name>.public.x509` beside it. The package is
     * validated before signing, so a changed package is never re-signed.
     */
    static void sign(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren sign <file.jvlpkg> [--publisher <~softid>] [--store <dir> --kind <publisher|developer|app-signing>|--key <file>] [--output <file.jvlpkg>]");
        }
        Path packageFile = cwd.resolve(positional.get(0)).toAbsolutePath().normalize();
        // Without --output, the signed package replaces the input file, through writeValidated's
        // write-then-move.
        Path output = cwd.resolve(args.option("--output", positional.get(0))).toAbsolutePath().normalize();
        try {
            JvlPackageInfo info = JvlPackageValidator.validate(packageFile);
            // The publisher defaults to the one that validation read from the package.
            String publisher = args.option("--publisher", info.publisher());
            Map<String, byte[]> entries = new LinkedHashMap<>(JvlPackageValidator.readEntries(packageFile));
            // Dropping the old signature gives the same payloadSha256 that packageProject computed
            // for an unchanged package.
            entries.remove("signature.jws");
            String payloadSha256 = JvlPackageValidator.payloadSha256(entries);
            String signingPayload = JvlPackageValidator.publisherSigningPayload(info.appId(), info.version(), publisher, payloadSha256);
            String publicKeyBase64;
            String signatureBase64;
            // A non-blank --key takes precedence; --store, --kind, --actor and --tps are then not
            // read.
            if (!args.option("--key", "").isBlank()) {
                Path privateKey = cwd.resolve(args.option("--key", "")).toAbsolutePath().normalize();
                byte[] publicKey = keyFileBytes(publicKeyBeside(privateKey));
                publicKeyBase64 = Base64.getEncoder().encodeToString(publicKey);
                signatureBase64 = signWithKeyFile(privateKey, signingPayload);
            } else {
                // The store path is relative to cwd, with the same default as install.
                SoftIdKeyStore keyStore = SoftIdKeyStore.at(cwd.resolve(args.option("--store", ".melsaren/runtime")));
                SoftIdKind kind = SoftIdKind.from(args.option("--kind", "publisher"));
                // The actor defaults to the publisher and --tps to empty.
                SoftIdSignature signature = keyStore.sign(publisher, kind, signingPayload,
                        args.option("--actor", publisher), args.option("--tps", ""));
                publicKeyBase64 = keyStore.publicKeyBase64(publisher, kind);
                signatureBase64 = signature.signatureBase64();
            }
            // keySha256 is the hex SHA-256 of the raw public key bytes, not of the Base64 text.
            String keySha256 = sha256(Base64.getDecoder().decode(publicKeyBase64));
            // Only the publisher is escaped; hex and Base64 values contain no characters that need
            // JSON escaping.
            entries.put("signature.jws", ("{\"alg\":\"JVL-SOFTID-ED25519\",\"publisher\":\"" + Json.escape(publisher)
                    + "\",\"payloadSha256\":\"" + payloadSha256
                    + "\",\"keySha256\":\"" + keySha256
                    + "\",\"publicKeyBase64\":\"" + publicKeyBase64
                    + "\",\"signatureBase64\":\"" + signatureBase64 + "\"}\n").getBytes(StandardCharsets.UTF_8));
            // The re-signed zip is validated again before it replaces output.
            JvlPackageInfo signed = writeValidated(entries, output);
            System.out.println("Signed " + signed.appId() + " " + signed.version() + " as " + signed.signaturePublisher()
                    + " (" + signed.signatureAlg() + ") -> " + output);
            System.out.println("  keySha256: " + signed.signatureKeySha256());
        } catch (JvlPackageException | SoftIdException e) {
            throw new CliException(e.getMessage());
        }
    }

    /**
     * Exit code 2 on a failed check, like `softid verify`.
     */
    static void verify(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren verify <file.jvlpkg>");
        }
        Path packageFile = cwd.resolve(positional.get(0)).toAbsolutePath().normalize();
        JvlPackageInfo info;
        try {
            info = JvlPackageValidator.validate(packageFile);
        } catch (JvlPackageException e) {
            throw new CliException("Package verification failed: " + e.getMessage(), 2);
        }
        System.out.println("Verified " + info.appId() + " " + info.version() + " (" + packageFile + ")");
        System.out.println("  name: " + info.name());
        System.out.println("  publisher: " + info.publisher());
        System.out.println("  signature: " + info.signatureAlg());
        System.out.println("  payloadSha256: " + info.payloadSha256());
        // The key hash line is printed only when the validator reports one.
        if (!info.signatureKeySha256().isBlank()) {
            System.out.println("  keySha256: " + info.signatureKeySha256());
        }
        System.out.println("  permissions: " + String.join(", ", info.permissions()));
        if (info.developmentSignature()) {
            System.out.println("  note: development signature; installs only with --dev-mode");
        }
    }

    /**
     * Installs into a runtime store, or with --device pushes the package through adb to
     * DEVICE_PACKAGE_DIR on an emulator (-e), a USB device (-d) or the device with that serial.
     */
    static void install(Path cwd, Args args) {
        List<String> positional = args.positionalFrom(1);
        if (positional.isEmpty()) {
            throw new CliException("Usage: melsaren install <file.jvlpkg> [--store <dir>|--device <emulator|usb|serial>] [--force] [--dev-mode] [--tps <uri>]");
        }
        Path packageFile = cwd.resolve(positional.get(0)).toAbsolutePath().normalize();
        String device = args.option("--device", "");
        try {
            // The device path returns early, so --store, --force and --tps are not used with
            // --device.
            if (!device.isBlank()) {
                pushToDevice(cwd, packageFile, device, args.has("--dev-mode"));
                return;
            }
            Path store = cwd.resolve(args.option("--store", ".melsaren/runtime")).toAbsolutePath().normalize();
            // The options are passed in the order force, dev mode, tps.
            JvlPackageInstallation installation = JvlPackageManager.at(store).install(packageFile,
                    new JvlPackageInstallOptions(args.has("--force"), args.has("--dev-mode"), args.option("--tps", "")));
            for (String warning : installation.warnings()) {
                System.out.println("warning: " + warning);
            }
            System.out.println("Installed " + installation.packageInfo().appId() + " " + installation.packageInfo().version()
                    + " -> " + installation.installRoot());
        } catch (JvlPackageException e) {
            throw new CliException(e.getMessage());
        }
    }

    private static void pushToDevice(Path cwd, Path packageFile, String device, boolean developerMode) {
        // Checks run locally before the push, so a package these checks reject never reaches the
        // device; a JvlPackageException raised here is handled by install's catch.
        JvlPackageInfo info = JvlPackageValidator.validate(packageFile);
        JvlPackageInstaller.checkDevelopmentSignature(info, developerMode);
        // Only the file name is kept, e.g. "/sdcard/Download/melsaren/app-1.0.jvlpkg".
        String remote = DEVICE_PACKAGE_DIR + packageFile.getFileName();
        List<String> command = new ArrayList<>(List.of("adb"));
        // Any value other than "emulator" or "usb" is taken as a serial, e.g. "emulator-5554"
        // gives `adb -s emulator-5554 push`.
        switch (device) {
            case "emulator" -> command.add("-e");
            case "usb" -> command.add("-d");
            default -> command.addAll(List.of("-s", device));
        }
        command.addAll(List.of("push", packageFile.toString(), remote));
        int exit;
        try {
            // adb runs from cwd with its output shown in the terminal; its exit code becomes the
            // CLI's on failure.
            exit = ProcessSupport.builder(cwd, command).inheritIO().start().waitFor();
        } catch (IOException e) {
            throw new CliException("Could not run adb (are the Android platform-tools on PATH?): " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CliException("adb push was interrupted.");
        }
        if (exit != 0) {
            throw new CliException("adb push to " + device + " failed (exit " + exit + ").", exit);
        }
        System.out.println("Pushed " + info.appId() + " " + info.version() + " -> " + device + ":" + remote);
    }

    /**
     * Adds every regular file under dir, in sorted order, as prefix + its /-separated relative
     * path. .jvl sources are skipped, as in the web build. A missing dir adds nothing.
     */
    private static void addTree(Map<String, byte[]> entries, Path dir, String prefix) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Files.walk also yields dir itself, which the regular-file filter drops; sorting
            // fixes the entry order whatever the listing order.
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                if (file.getFileName().toString().endsWith(".jvl")) {
                    continue;
                }
                // Backslashes become '/', so on Windows "css\site.css" is stored as
                // "app/css/site.css".
                entries.put(prefix + dir.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
            }
        } catch (IOException e) {
            throw new CliException("Could not read " + dir + ": " + e.getMessage());
        }
    }

    /**
     * The zip is written beside the output, as "." + its name, and replaces the output only once
     * it validates, so a failed package or sign leaves no new or changed package behind.
     */
    private static JvlPackageInfo writeValidated(Map<String, byte[]> entries, Path output) {
        // For out/app.jvlpkg the zip is first written to out/.app.jvlpkg in the same folder.
        Path written = output.resolveSibling("." + output.getFileName());
        SystemAppsCommand.writeZip(entries, written);
        try {
            JvlPackageInfo info = JvlPackageValidator.validate(written);
            Files.move(written, output, StandardCopyOption.REPLACE_EXISTING);
            return info;
        } catch (JvlPackageException e) {
            // The rejected temporary zip is deleted before reporting the error.
            written.toFile().delete();
            throw new CliException("Package is not valid: " + e.getMessage());
        } catch (IOException e) {
            throw new CliException("Could not write package " + output + ": " + e.getMessage());
        }
    }

    /**
     * A SoftID key file is one Base64 line, as SoftIdKeyStore writes it.
     */
    private static byte[] keyFileBytes(Path file) {
        if (!Files.isRegularFile(file)) {
            throw new CliException("Key file not found: " + file);
        }
        try {
            // trim drops the trailing newline; a read or Base64 error becomes a CliException
            // naming the file.
            return Base64.getDecoder().decode(Files.readString(file, StandardCharsets.UTF_8).trim());
        } catch (IOException | IllegalArgumentException e) {
            throw new CliException("Could not read key file " + file + ": " + e.getMessage());
        }
    }

    private static Path publicKeyBeside(Path privateKey) {
        String name = privateKey.getFileName().toString();
        if (!name.endsWith(".private.pkcs8")) {
            throw new CliException("--key must be a SoftID private key file (<name>.private.pkcs8), got: " + privateKey);
        }
        // "release.private.pkcs8" maps to "release.public.x509" in the same folder.
        return privateKey.resolveSibling(name.substring(0, name.length() - ".private.pkcs8".length()) + ".public.x509");
    }

    private static String signWithKeyFile(Path privateKey, String payload) {
        try {
            // The key file's Base64 content decodes to PKCS#8 bytes for the JDK's Ed25519 key
            // factory, and the UTF-8 bytes of the payload are signed.
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(keyFileBytes(privateKey))));
            signer.update(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new CliException("Could not sign with " + privateKey + ": " + e.getMessage());
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() writes lowercase hex, 64 characters for SHA-256.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new CliException("SHA-256 is not available: " + e.getMessage());
        }
    }
}
