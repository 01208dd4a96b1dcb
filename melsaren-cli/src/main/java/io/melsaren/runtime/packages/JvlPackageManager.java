/*
 * Manages installed app versions in one store directory. Install and update delegate to the
 * installer. Enable, disable, uninstall, rollback and OTA recording each append to registry.jsonl
 * and/or openlogs.jsonl and then sync the system database. Registry changes are always new
 * appended lines, and existing lines are never rewritten. App ids and versions are checked against
 * patterns, and the resulting path must stay under <store>/apps. Installed apps are discovered by
 * scanning apps/<id>/<version> for a manifest.json.
 */
package io.melsaren.runtime.packages;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenSystemDatabase;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Package management operations for an installed Melsaren store.
 */
public final class JvlPackageManager {
    /**
     * The store path is made absolute and normalized once at construction, so every path resolved
     * from it is absolute.
     */
    private final Path store;

    private JvlPackageManager(Path store) {
        this.store = store.toAbsolutePath().normalize();
    }

    public static JvlPackageManager at(Path store) {
        return new JvlPackageManager(store);
    }

    public JvlPackageInstallation install(Path packageFile) {
        return JvlPackageInstaller.install(packageFile, store, JvlPackageInstallOptions.defaults());
    }

    public JvlPackageInstallation install(Path packageFile, JvlPackageInstallOptions options) {
        return JvlPackageInstaller.install(packageFile, store, options);
    }

    /**
     * With no options, an update uses the forced defaults, so reinstalling the same version
     * replaces it.
     */
    public JvlPackageInstallation update(Path packageFile) {
        return update(packageFile, JvlPackageInstallOptions.forced());
    }

    /**
     * Force is switched on even when the caller's options have it off. The installer has already
     * written an "installed" registry line and its own events. This method then adds an "updated"
     * line and an app.updated event, and syncs again, so one update leaves two registry lines.
     */
    public JvlPackageInstallation update(Path packageFile, JvlPackageInstallOptions options) {
        JvlPackageInstallOptions safeOptions = options == null
                ? JvlPackageInstallOptions.forced()
                : options.withForce(true);
        JvlPackageInstallation installation = JvlPackageInstaller.install(packageFile, store, safeOptions);
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
                "app.updated",
                installation.packageInfo().appId(),
                "",
                safeOptions.tps(),
                "",
                "updated",
                OpenLogEvent.jsonDetails("version", installation.packageInfo().version())
        ));
        appendRegistry(installation.packageInfo(), installation.installRoot(), "updated", safeOptions.tps());
        MelsarenSystemDatabase.at(store).syncFromStore();
        return installation;
    }

    /**
     * A walk depth of 2 reaches apps/<id>/<version>. Only paths with a regular manifest.json file
     * are loaded, and the results are sorted by app id and then by version.
     */
    public List<JvlInstalledApp> installedApps() {
        Path apps = store.resolve("apps");
        if (!Files.isDirectory(apps)) {
            return List.of();
        }
        // The walk stream is closed by try-with-resources because Files.walk holds open directory
        // handles.
        try (Stream<Path> walk = Files.walk(apps, 2)) {
            return walk.filter(path -> Files.isRegularFile(path.resolve("manifest.json")))
                    .map(JvlInstalledAppRepository::load)
                    .sorted(Comparator.comparing(JvlInstalledApp::appId).thenComparing(JvlInstalledApp::version))
                    .toList();
        } catch (IOException exception) {
            throw new JvlPackageException("Could not list installed apps: " + exception.getMessage(), exception);
        }
    }

    public void enable(String appId, String version) {
        setStatus(appId, version, "enabled", "app.enabled");
    }

    public void disable(String appId, String version) {
        setStatus(appId, version, "disabled", "app.disabled");
    }

    /**
     * The id and version are validated before any path is built. A version that is not installed
     * is an error and not a no-op.
     */
    public void uninstall(String appId, String version) {
        String normalizedAppId = requireAppId(appId);
        String normalizedVersion = requireVersion(version);
        Path installRoot = installRoot(normalizedAppId, normalizedVersion);
        if (!Files.isDirectory(installRoot)) {
            throw new JvlPackageException("App version is not installed: " + normalizedAppId + " " + normalizedVersion);
        }
        // The directory is deleted before installedApps runs, so the removed version no longer
        // counts when deciding whether to clear the app's data.
        deleteTree(installRoot);
        // Local data is keyed by app id only, so it is deleted only when no other version stays
        // installed, and the removal event records whether it was cleared.
        boolean dataCleared = installedApps().stream().noneMatch(app -> app.appId().equals(normalizedAppId));
        if (dataCleared) {
            MelsarenLocalDatabase.deleteAppData(store.resolve("data"), normalizedAppId);
        }
        appendRegistry(normalizedAppId, normalizedVersion, installRoot, "uninstalled");
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
                "app.removed",
                normalizedAppId,
                "",
                "",
                "",
                "removed",
                OpenLogEvent.jsonDetails("version", normalizedVersion, "dataCleared", String.valueOf(dataCleared))
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    /**
     * Rollback moves and deletes no files. It only appends registry lines and an event. Both
     * versions are loaded first, and their signature publishers must match.
     */
    public void rollback(String appId, String fromVersion, String toVersion) {
        String normalizedAppId = requireAppId(appId);
        String normalizedFrom = requireVersion(fromVersion);
        String normalizedTo = requireVersion(toVersion);
        if (normalizedFrom.equals(normalizedTo)) {
            throw new JvlPackageException("Rollback requires two different versions.");
        }
        JvlInstalledApp from = JvlInstalledAppRepository.load(installRoot(normalizedAppId, normalizedFrom));
        JvlInstalledApp to = JvlInstalledAppRepository.load(installRoot(normalizedAppId, normalizedTo));
        if (!from.packageInfo().signaturePublisher().equals(to.packageInfo().signaturePublisher())) {
            throw new JvlPackageException("Cannot rollback across different signature publishers: " + normalizedAppId);
        }
        // The source version is marked rolled_back before the target is marked enabled, so the
        // target's line is the later one in the registry.
        appendRegistry(from.packageInfo(), from.installRoot(), "rolled_back");
        appendRegistry(to.packageInfo(), to.installRoot(), "enabled");
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
                "app.rolledback",
                normalizedAppId,
                "",
                "",
                "",
                "rolled_back",
                OpenLogEvent.jsonDetails("fromVersion", normalizedFrom, "toVersion", normalizedTo)
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    /**
     * The event carries no app id. A null actor, tps or reason is recorded as an empty string,
     * while the version must pass the OTA pattern.
     */
    public void recordOtaUpdateInstalled(String version, String actor, String tps, String reason) {
        String normalizedVersion = requireOtaVersion(version);
        String normalizedActor = actor == null ? "" : actor.trim();
        String normalizedTps = tps == null ? "" : tps.trim();
        String normalizedReason = reason == null ? "" : reason.trim();
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
                "ota.update.installed",
                "",
                "",
                normalizedTps,
                normalizedActor,
                "installed",
                OpenLogEvent.jsonDetails("version", normalizedVersion, "reason", normalizedReason)
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    /**
     * The app id and version are validated and the installed app is loaded before anything is
     * written. The registry line and the event both use the loaded app's own id and version.
     */
    private void setStatus(String appId, String version, String status, String eventType) {
        JvlInstalledApp app = JvlInstalledAppRepository.load(installRoot(requireAppId(appId), requireVersion(version)));
        appendRegistry(app.packageInfo(), app.installRoot(), status);
        OpenLogWriter.to(store.resolve("openlogs.jsonl")).append(OpenLogEvent.create(
                eventType,
                app.appId(),
                "",
                "",
                "",
                status,
                OpenLogEvent.jsonDetails("version", app.version())
        ));
        MelsarenSystemDatabase.at(store).syncFromStore();
    }

    /**
     * The id and version patterns already exclude "/" and "..". The startsWith check is a second
     * guard against resolving outside apps.
     */
    private Path installRoot(String appId, String version) {
        Path appsRoot = store.resolve("apps").normalize();
        Path root = appsRoot.resolve(appId).resolve(version).normalize();
        if (!root.startsWith(appsRoot)) {
            throw new JvlPackageException("Invalid app install root: " + appId + " " + version);
        }
        return root;
    }

    private void appendRegistry(JvlPackageInfo info, Path installRoot, String status) {
        appendRegistry(info.appId(), info.version(), installRoot, status);
    }

    private void appendRegistry(JvlPackageInfo info, Path installRoot, String status, String tps) {
        appendRegistry(info.appId(), info.version(), installRoot, status, tps);
    }

    private void appendRegistry(String appId, String version, Path installRoot, String status) {
        // Without an explicit tps, the current MelsarenTps value is recorded. This means enable,
        // disable, uninstall and rollback stamp the registry with it, even though their open-log
        // events carry an empty tps.
        appendRegistry(appId, version, installRoot, status, MelsarenTps.now());
    }

    /**
     * This is the same line shape the installer writes, but without the name field. Trim drops the
     * text block's trailing newline so exactly one newline is appended.
     */
    private void appendRegistry(String appId, String version, Path installRoot, String status, String tps) {
        String line = """
                {"appId":"%s","version":"%s","status":"%s","installPath":"%s","updatedAt":"%s","updatedTps":"%s"}
                """.formatted(
                JvlJson.escape(appId),
                JvlJson.escape(version),
                JvlJson.escape(status),
                JvlJson.escape(installRoot.toString()),
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()),
                JvlJson.escape(tps == null ? "" : tps)
        ).trim();
        try {
            Path registry = store.resolve("registry.jsonl");
            Files.createDirectories(registry.getParent());
            Files.writeString(registry, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException exception) {
            throw new JvlPackageException("Could not update package registry: " + exception.getMessage(), exception);
        }
    }

    /**
     * Reverse path order puts each child before its parent, because a child path shares its
     * parent's prefix and is longer. Directories are therefore empty when they are deleted. This
     * method is package-private so the installer can use it when force-replacing.
     */
    static void deleteTree(Path root) {
        try {
            Path normalized = root.toAbsolutePath().normalize();
            try (Stream<Path> walk = Files.walk(normalized)) {
                for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                    Files.deleteIfExists(path);
                }
            }
        } catch (IOException exception) {
            throw new JvlPackageException("Could not delete " + root + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * The id needs at least two dot-separated segments, and each segment starts with a letter. For
     * example, "org.demo" passes, while "demo" and "1x.demo" are rejected.
     */
    private static String requireAppId(String appId) {
        String normalized = appId == null ? "" : appId.trim();
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new JvlPackageException("Invalid Melsaren app id: " + appId);
        }
        return normalized;
    }

    /**
     * The version needs three numeric parts and may have a suffix after "-" or "+". For example,
     * "1.2.3" and "1.2.3-beta.1" pass, while "1.2" fails.
     */
    private static String requireVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        if (!normalized.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new JvlPackageException("Invalid package version: " + version);
        }
        return normalized;
    }

    /**
     * The OTA pattern is looser than the package version pattern: 1 to 128 characters from
     * letters, digits and "_.:+-". An empty or null version is rejected.
     */
    private static String requireOtaVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        if (!normalized.matches("[A-Za-z0-9_.:+-]{1,128}")) {
            throw new JvlPackageException("Invalid OTA version: " + version);
        }
        return normalized;
    }
}
