/*
 * Installs a package archive into a store directory. It validates the package, checks that the
 * target stays under the store's apps directory, and checks the signature against versions of the
 * same app that are already installed. Only then does it extract the archive to
 * apps/<appId>/<version>, append a registry line and open-log events, and sync the system
 * database. Every rejection check runs before an existing version is deleted or any file is
 * written, so a refused package leaves the store as it was. The registry.jsonl and openlogs.jsonl
 * files are append-only line logs that the package manager also writes to.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs signed Melsaren app packages into a Melsaren store.
 */
public final class JvlPackageInstaller {
    /**
     * All members are static, so this private constructor keeps the class from being instantiated.
     */
    private JvlPackageInstaller() {
    }

    /**
     * A null options argument falls back to the defaults. Replacing an installed version requires
     * force. The returned installation carries the install root, the paths of both log files and
     * any sideload warnings.
     */
    public static JvlPackageInstallation install(Path packageFile, Path store, JvlPackageInstallOptions options) {
        JvlPackageInstallOptions safeOptions = options == null ? JvlPackageInstallOptions.defaults() : options;
        JvlPackageInfo info = JvlPackageValidator.validate(packageFile);
        Path normalizedStore = store.toAbsolutePath().normalize();
        Path appsRoot = normalizedStore.resolve("apps").normalize();
        Path installRoot = appsRoot.resolve(info.appId()).resolve(info.version()).normalize();
        // After normalization, an app id or version with ".." segments can resolve outside apps.
        // For example, appId "../x" resolves to <store>/x, which does not start with <store>/apps,
        // so the install is refused.
        if (!installRoot.startsWith(appsRoot)) {
            throw new JvlPackageException("Invalid install target for app id: " + info.appId());
        }
        validateInstallSecurity(info, appsRoot, safeOptions);
        List<String> warnings = installWarnings(info, safeOptions);
        // Without force an existing version directory is an error. With force, the old tree is
        // deleted first so that files from the earlier copy do not mix with the new one.
        if (Files.exists(installRoot) && !safeOptions.force()) {
            throw new JvlPackageException("App version is already installed: " + installRoot + " (use force to replace it)");
        }
        if (Files.exists(installRoot)) {
            JvlPackageManager.deleteTree(installRoot);
        }
        unzip(packageFile, installRoot);
        Path registry = normalizedStore.resolve("registry.jsonl");
        Path openLogs = normalizedStore.resolve("openlogs.jsonl");
        OpenLogWriter logWriter = OpenLogWriter.to(openLogs);
        // The registry line is written before the open-log events, and each step throws on an I/O
        // failure, so a failed write stops the steps after it.
        appendJsonLine(registry, registryEvent(info, installRoot, safeOptions.tps()));
        logWriter.append(OpenLogEvent.create(
                "package.signature.verified",
                info.appId(),
                "",
                safeOptions.tps(),
                info.publisher(),
                "verified",
                OpenLogEvent.jsonDetails(
                        "version", info.version(),
                        "packageFile", packageFile.toString(),
                        "signatureAlg", info.signatureAlg(),
                        "payloadSha256", info.payloadSha256(),
                        "developerMode", Boolean.toString(safeOptions.developerMode())
                )
        ));
        logWriter.append(OpenLogEvent.create(
                "app.installed",
                info.appId(),
                "",
                safeOptions.tps(),
                "",
                "installed",
                OpenLogEvent.jsonDetails(
                        "version", info.version(),
                        "installPath", installRoot.toString(),
                        "signatureAlg", info.signatureAlg(),
                        "payloadSha256", info.payloadSha256(),
                        "developerMode", Boolean.toString(safeOptions.developerMode())
                )
        ));
        // Each warning becomes its own event. The warnings list comes from installWarnings, which
        // can only produce a development-signature warning.
        for (String warning : warnings) {
            logWriter.append(OpenLogEvent.create(
                    "package.sideload.warning",
                    info.appId(),
                    "",
                    safeOptions.tps(),
                    info.publisher(),
                    "warning",
                    OpenLogEvent.jsonDetails("version", info.version(), "warning", warning)
            ));
        }
        // The sync runs after every registry and log append, so the database sees this install's
        // lines.
        MelsarenSystemDatabase.at(normalizedStore).syncFromStore();
        return new JvlPackageInstallation(info, installRoot, registry, openLogs, warnings);
    }

    /**
     * The development-signature rule is checked first. After that, every installed version
     * directory of the same app must have the same signature publisher and a compatible key. For a
     * first install there is no app directory, so only the development check applies.
     */
    private static void validateInstallSecurity(
            JvlPackageInfo candidate,
            Path appsRoot,
            JvlPackageInstallOptions options
    ) {
        checkDevelopmentSignature(candidate, options.developerMode());
        Path appRoot = appsRoot.resolve(candidate.appId()).normalize();
        if (!Files.isDirectory(appRoot) || !appRoot.startsWith(appsRoot)) {
            return;
        }
        try (Stream<Path> versions = Files.list(appRoot)) {
            // Casting the stream's iterator method to Iterable allows a plain for-each loop, so a
            // mismatch can throw straight out of the try-with-resources. Plain files under the app
            // directory are skipped.
            for (Path versionRoot : (Iterable<Path>) versions.filter(Files::isDirectory)::iterator) {
                JvlInstalledApp existing = JvlInstalledAppRepository.load(versionRoot);
                JvlPackageInfo original = existing.packageInfo();
                if (!original.signaturePublisher().equals(candidate.signaturePublisher())) {
                    throw new JvlPackageException(
                            "Update signature publisher mismatch for " + candidate.appId()
                                    + ": installed " + original.signaturePublisher()
                                    + ", package " + candidate.signaturePublisher()
                    );
                }
                if (!sameKeyWhenPresent(original.signatureKeySha256(), candidate.signatureKeySha256())) {
                    throw new JvlPackageException("Update signing key mismatch for " + candidate.appId());
                }
            }
        } catch (IOException exception) {
            throw new JvlPackageException("Could not inspect installed app signatures: " + exception.getMessage(), exception);
        }
    }

    /**
     * A development signature installs, into a store or through `install --device`, only in
     * developer mode.
     */
    public static void checkDevelopmentSignature(JvlPackageInfo candidate, boolean developerMode) {
        if (candidate.developmentSignature() && !developerMode) {
            throw new JvlPackageException(
                    "Package uses a development signature. Re-run with developer mode to sideload: "
                            + candidate.appId() + " " + candidate.version()
            );
        }
    }

    /**
     * A null or blank installed key accepts any candidate. Otherwise the trimmed keys must match
     * exactly. For example, " ab " and "ab" match, but "ab" against a null candidate fails.
     */
    private static boolean sameKeyWhenPresent(String existing, String candidate) {
        String left = existing == null ? "" : existing.trim();
        String right = candidate == null ? "" : candidate.trim();
        return left.isBlank() || left.equals(right);
    }

    /**
     * A development signature outside developer mode has already been rejected by
     * checkDevelopmentSignature, so this only records the case that was accepted. The list is
     * returned as an unmodifiable copy.
     */
    private static List<String> installWarnings(JvlPackageInfo info, JvlPackageInstallOptions options) {
        List<String> warnings = new ArrayList<>();
        if (info.developmentSignature() && options.developerMode()) {
            warnings.add("Developer mode sideload accepted development signature "
                    + info.signatureAlg() + " for " + info.appId() + " " + info.version() + ".");
        }
        return List.copyOf(warnings);
    }

    /**
     * Each entry name goes through the validator's normalization and is then resolved under the
     * target. Any entry that lands outside the target root aborts the install with an unsafe-entry
     * error.
     */
    private static void unzip(Path packageFile, Path targetRoot) {
        try {
            Files.createDirectories(targetRoot);
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(packageFile))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = JvlPackageValidator.normalizeZipEntry(entry.getName());
                    Path target = targetRoot.resolve(name).normalize();
                    if (!target.startsWith(targetRoot)) {
                        throw new JvlPackageException("Unsafe package entry: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        // Parent directories are created for every file, so archives that omit
                        // directory entries still extract.
                        Files.createDirectories(target.getParent());
                        // Files.copy reads from the ZipInputStream only up to the end of the
                        // current entry. REPLACE_EXISTING means a later entry with the same name
                        // overwrites an earlier one.
                        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException exception) {
            throw new JvlPackageException("Could not install package: " + exception.getMessage(), exception);
        }
    }

    /**
     * CREATE together with APPEND creates the file on first use and afterwards appends exactly one
     * line per call.
     */
    private static void appendJsonLine(Path path, String line) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            throw new JvlPackageException("Could not write " + path + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * The text block ends with a newline, and trim removes it so appendJsonLine adds the only one.
     * Every value except the timestamp is JSON-escaped. Unlike the manager's registry lines, this
     * one includes the app name, and its status is always "installed".
     */
    private static String registryEvent(JvlPackageInfo info, Path installRoot, String tps) {
        return """
                {"appId":"%s","name":"%s","version":"%s","status":"installed","installPath":"%s","updatedAt":"%s","updatedTps":"%s"}
                """.formatted(
                JvlJson.escape(info.appId()),
                JvlJson.escape(info.name()),
                JvlJson.escape(info.version()),
                JvlJson.escape(installRoot.toString()),
                now(),
                JvlJson.escape(tps == null ? "" : tps)
        ).trim();
    }

    /**
     * The timestamp uses the system default offset in ISO-8601 offset form.
     */
    private static String now() {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }

}
