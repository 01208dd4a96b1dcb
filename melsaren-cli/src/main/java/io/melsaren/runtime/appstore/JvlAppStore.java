package io.melsaren.runtime.appstore;

import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.identity.SoftIdKind;
import io.melsaren.runtime.identity.SoftIdRecord;
import io.melsaren.runtime.identity.SoftIdRegistry;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlPackageInfo;
import io.melsaren.runtime.packages.JvlPackageInstallOptions;
import io.melsaren.runtime.packages.JvlPackageInstallation;
import io.melsaren.runtime.packages.JvlPackageManager;
import io.melsaren.runtime.packages.JvlPackageValidator;
import io.melsaren.runtime.permissions.MelsarenPermissionDefinition;
import io.melsaren.runtime.permissions.MelsarenPermissionRegistry;
import io.melsaren.runtime.permissions.MelsarenPermissionRisk;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** Local app store for Melsaren package catalogs,
 * publisher trust, reviews, ratings, downloads, installs, updates, and rollback.
 * <p>
 * It keeps `.jvlpkg` artifacts, append-only catalog events, local package
 * installation, and auditable lifecycle events.
 */
public final class JvlAppStore {
    private final Path root;
    private final OpenLogWriter openLogs;

    /**
     * The root is made absolute and normalized once, so every file the store writes resolves under
     * one fixed directory.
     */
    private JvlAppStore(Path root) {
        this.root = root.toAbsolutePath().normalize();
        this.openLogs = OpenLogWriter.to(this.root.resolve("openlogs.jsonl"));
    }

    /**
 * Opens or initializes a local app-store root.
 *
 * @param root local store data directory
 * @return store client
 */
    public static JvlAppStore at(Path root) {
        return new JvlAppStore(root);
    }

    /**
 * Returns the store root.
 *
 * @return store root
 */
    public Path root() {
        return root;
    }

    /**
 * Validates and publishes a package into the local store catalog.
 *
 * @param packageFile package to publish
 * @param options listing and trust options
 * @return published listing
 */
    public JvlStoreListing publish(Path packageFile, JvlStorePublishOptions options) {
        JvlStorePublishOptions safeOptions = options == null ? JvlStorePublishOptions.defaults() : options;
        JvlPackageInfo info = JvlPackageValidator.validate(packageFile);
        Map<String, byte[]> entries = JvlPackageValidator.readEntries(packageFile);
        String law = utf8(entries, "law.json");
        String signature = utf8(entries, "signature.jws");
        String openLogsPolicy = utf8(entries, "openlogs.policy.json");
        String lawTitle = JvlStoreJson.requiredString(law, "title", "law.json");
        String signatureAlg = JvlStoreJson.requiredString(signature, "alg", "signature.jws");
        // OpenLogs counts as enabled when the policy lists at least one event, whatever those
        // events are.
        boolean openLogsEnabled = !JvlStoreJson.stringArray(openLogsPolicy, "events").isEmpty();
        // Either the caller's option or a matching ledger record is enough to mark the developer
        // as verified.
        boolean verifiedDeveloper = safeOptions.verifiedDeveloper() || trustedDeveloper(info.publisher(), info.signatureKeySha256());
        JvlStoreTrustLevel trustLevel = trustLevel(info, safeOptions, openLogsEnabled, verifiedDeveloper);
        JvlStoreReview review = reviewPackage(info, entries, safeOptions);
        Path target = packageTarget(info);
        // Replacing an existing app/version requires force. With force, the file is overwritten,
        // and the new catalog row supersedes the old one in activeListings().
        if (Files.exists(target) && !safeOptions.force()) {
            throw new JvlStoreException("Store package already exists: " + info.appId() + " " + info.version() + " (use force to replace it)");
        }
        // The package is copied before any catalog or review row is written. A failed copy
        // therefore leaves the catalog untouched.
        try {
            Files.createDirectories(target.getParent());
            Files.copy(packageFile, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new JvlStoreException("Could not copy package into store: " + e.getMessage(), e);
        }
        // Categories are sorted and copied into an immutable list, so catalog rows and the results
        // of categories() come out in a stable order.
        JvlStoreListing listing = new JvlStoreListing(
                info.appId(), info.name(), info.version(), info.publisher(), info.minRuntime(), info.permissions(),
                info.payloadSha256(), target, lawTitle, signatureAlg, trustLevel, List.copyOf(safeOptions.categories().stream().sorted().toList()), safeOptions.visibility(), "published", now());
        appendCatalog(listing);
        appendReview(review);
        openLogs.append(OpenLogEvent.create("store.app.published", listing.appId(), "", "", listing.publisher(), "published",
                OpenLogEvent.jsonDetails("version", listing.version(), "trustLevel", listing.trustLevel().code(),
                        "visibility", listing.visibility().name().toLowerCase(Locale.ROOT),
                        "developerVerified", Boolean.toString(verifiedDeveloper),
                        "malwareStatus", review.malwareStatus(),
                        "permissionStatus", review.permissionStatus())));
        return listing;
    }

    /**
 * Lists active catalog entries, newest-entry wins per app/version.
 *
 * @return active published listings sorted by app id and version
 */
    public List<JvlStoreListing> list() {
        // Versions are compared as plain strings here, so "1.10.0" sorts before "1.9.0".
        // versions() and latestVersion() use compareVersions instead.
        return activeListings().stream()
                .sorted(Comparator.comparing(JvlStoreListing::appId).thenComparing(JvlStoreListing::version))
                .toList();
    }

    /**
 * Lists active catalog entries with one visibility.
 *
 * @param visibility visibility filter
 * @return entries with the requested visibility
 */
    public List<JvlStoreListing> list(JvlStoreVisibility visibility) {
        // A null filter is treated as PUBLIC.
        JvlStoreVisibility normalizedVisibility = visibility == null ? JvlStoreVisibility.PUBLIC : visibility;
        return list().stream().filter(listing -> listing.visibility() == normalizedVisibility).toList();
    }

    /**
 * Lists active catalog entries in one category.
 *
 * @param category category id to filter by
 * @return matching active entries
 */
    public List<JvlStoreListing> listByCategory(String category) {
        String normalizedCategory = requireCategory(category);
        return list().stream()
                .filter(listing -> listing.categories().contains(normalizedCategory))
                .toList();
    }

    /**
 * Lists categories represented in the active catalog.
 *
 * @return sorted category ids
 */
    public List<String> categories() {
        // The set removes categories shared by several listings, and the result is sorted.
        Set<String> categories = new LinkedHashSet<>();
        for (JvlStoreListing listing : list()) {
            categories.addAll(listing.categories());
        }
        return categories.stream().sorted().toList();
    }

    /**
 * Searches active catalog entries by app id, name, publisher, or category.
 *
 * @param query case-insensitive query
 * @return matching listings
 */
    public List<JvlStoreListing> search(String query) {
        // A null or blank query returns the full sorted catalog. Matching is a substring check on
        // lowercased fields.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isBlank()) {
            return list();
        }
        return list().stream()
                .filter(listing -> listing.appId().toLowerCase(Locale.ROOT).contains(needle)
                        || listing.name().toLowerCase(Locale.ROOT).contains(needle)
                        || listing.publisher().toLowerCase(Locale.ROOT).contains(needle)
                        || listing.categories().stream().anyMatch(c -> c.contains(needle)))
                .toList();
    }

    /**
 * Lists catalog versions for an app id.
 *
 * @param appId package id
 * @return active versions, newest-looking first by semantic-ish ordering
 */
    public List<JvlStoreListing> versions(String appId) {
        // The comparator takes its arguments in reverse, so the newest version comes first.
        String normalizedAppId = requireAppId(appId);
        return list().stream()
                .filter(listing -> listing.appId().equals(normalizedAppId))
                .sorted((left, right) -> compareVersions(right.version(), left.version()))
                .toList();
    }

    /**
 * Finds one catalog entry. A null or blank version means latest active version.
 *
 * @param appId package id
 * @param version optional version
 * @return matching listing
 */
    public JvlStoreListing find(String appId, String version) {
        // A null or blank version resolves to the highest version by compareVersions. Otherwise
        // the version must pass requireVersion. Either way, the pair must still be active in the
        // catalog.
        String normalizedAppId = requireAppId(appId);
        String normalizedVersion = version == null || version.isBlank() ? latestVersion(normalizedAppId) : requireVersion(version);
        return list().stream()
                .filter(listing -> listing.appId().equals(normalizedAppId) && listing.version().equals(normalizedVersion))
                .findFirst()
                .orElseThrow(() -> new JvlStoreException("App is not published in this store: " + normalizedAppId + " " + normalizedVersion));
    }

    /**
 * Returns JSON-friendly contents and trust data for a package detail page.
 *
 * @param appId package id
 * @param version optional version
 * @return package details
 */
    public JvlStorePackageDetails details(String appId, String version) {
        return details(find(appId, version));
    }

    /**
 * Returns JSON-friendly contents and trust data for a package detail page.
 *
 * @param listing catalog listing
 * @return package details
 */
    public JvlStorePackageDetails details(JvlStoreListing listing) {
        return new JvlStorePackageDetails(
                listing,
                developerFor(listing),
                review(listing.appId(), listing.version()),
                readPackageEntry(listing, "permissions.json"),
                readPackageEntry(listing, "law.json"),
                readPackageEntry(listing, "openlogs.policy.json"),
                readPackageEntry(listing, "signature.jws"));
    }

    /**
 * Registers or updates a developer trust record.
 *
 * @param softId developer soft id
 * @param label display label
 * @param keySha256 expected signing key fingerprint
 * @param verified whether the developer is trusted
 * @param actor actor attribution
 * @return developer trust record
 */
    public JvlStoreDeveloper registerDeveloper(String softId, String label, String keySha256, boolean verified, String actor) {
        try {
            // A null or blank actor is recorded as "~system". Registry errors surface as
            // JvlStoreException.
            SoftIdRecord record = developerRegistry().register(softId, SoftIdKind.DEVELOPER, label, keySha256, verified,
                    actor == null || actor.isBlank() ? "~system" : actor, "");
            return developer(record, "developer-ledger");
        } catch (SoftIdException | IllegalArgumentException e) {
            throw new JvlStoreException(e.getMessage(), e);
        }
    }

    /**
 * Marks a developer as trusted.
 *
 * @param softId developer soft id
 * @param actor actor attribution
 * @return updated developer trust record
 */
    public JvlStoreDeveloper verifyDeveloper(String softId, String actor) {
        try {
            SoftIdRecord record = developerRegistry().trust(softId, SoftIdKind.DEVELOPER,
                    actor == null || actor.isBlank() ? "~system" : actor, "");
            return developer(record, "developer-ledger");
        } catch (SoftIdException | IllegalArgumentException e) {
            throw new JvlStoreException(e.getMessage(), e);
        }
    }

    /**
 * Lists developer trust records.
 *
 * @return developer trust records stored in the shared soft-ID ledger
 */
    public List<JvlStoreDeveloper> developers() {
        try {
            // The ledger is shared with other soft-ID kinds, so only DEVELOPER records are kept.
            return developerRegistry().list().stream()
                    .filter(record -> record.kind() == SoftIdKind.DEVELOPER)
                    .map(record -> developer(record, "developer-ledger"))
                    .toList();
        } catch (SoftIdException | IllegalArgumentException e) {
            throw new JvlStoreException(e.getMessage(), e);
        }
    }

    /**
 * Returns developer trust for a package version.
 *
 * @param appId package id
 * @param version package version
 * @return developer trust details
 */
    public JvlStoreDeveloper developer(String appId, String version) {
        return developerFor(find(appId, version));
    }

    /**
 * Returns the latest review record for a package version.
 *
 * @param appId package id
 * @param version optional version
 * @return review result
 */
    public JvlStoreReview review(String appId, String version) {
        // The last matching line in reviews.jsonl wins. With no recorded review, a fresh one is
        // computed with default options, so lawStatus is always "validated" in that case. That
        // fresh result is not written back.
        JvlStoreListing listing = find(appId, version);
        JvlStoreReview latest = null;
        for (JvlStoreReview review : reviewEvents()) {
            if (review.appId().equals(listing.appId()) && review.version().equals(listing.version())) {
                latest = review;
            }
        }
        if (latest != null) {
            return latest;
        }
        Map<String, byte[]> entries = JvlPackageValidator.readEntries(listing.packageFile());
        return reviewPackage(JvlPackageValidator.validate(listing.packageFile()), entries, JvlStorePublishOptions.defaults());
    }

    /**
 * Records a download and returns the package path to copy.
 * <p>
 * The caller copies bytes; the store only records the event.
 *
 * @param appId package id
 * @param version optional version
 * @return catalog package file path
 */
    public Path download(String appId, String version) {
        JvlStoreListing listing = find(appId, version);
        openLogs.append(OpenLogEvent.create("store.app.downloaded", listing.appId(), "", "", listing.publisher(), "downloaded",
                OpenLogEvent.jsonDetails("version", listing.version())));
        return listing.packageFile();
    }

    /**
 * Returns public catalog API rows without local package paths.
 *
 * @return JSON array of portal-safe catalog rows
 */
    public String listingApiJson() {
        // Rows come from publicListingJson, which leaves out the local package path, payload hash
        // and status.
        StringBuilder out = new StringBuilder("[");
        List<JvlStoreListing> listings = list(JvlStoreVisibility.PUBLIC);
        for (int i = 0; i < listings.size(); i++) {
            if (i > 0) {
                out.append(',');
            }
            out.append(publicListingJson(listings.get(i)));
        }
        return out.append(']').toString();
    }

    /**
 * Downloads a package and installs it into a local runtime store.
 *
 * @param appId package id
 * @param version optional version
 * @param runtimeStore runtime package store root
 * @param force replace existing package/receipt
 * @return install receipt
 */
    public JvlPackageInstallation install(String appId, String version, Path runtimeStore, boolean force) {
        return install(appId, version, runtimeStore, new JvlPackageInstallOptions(force, false));
    }

    /**
 * Downloads a package and installs it into a local runtime store.
 *
 * @param appId package id
 * @param version optional version
 * @param runtimeStore runtime package store root
 * @param options runtime install options
 * @return install receipt
 */
    public JvlPackageInstallation install(String appId, String version, Path runtimeStore, JvlPackageInstallOptions options) {
        JvlStoreListing listing = find(appId, version);
        // Unlike update(), install keeps the caller's force setting, and null means defaults().
        JvlPackageInstallOptions safeOptions = options == null ? JvlPackageInstallOptions.defaults() : options;
        JvlPackageInstallation installation = JvlPackageManager.at(runtimeStore).install(listing.packageFile(), safeOptions);
        openLogs.append(OpenLogEvent.create("store.app.installed", listing.appId(), "", safeOptions.tps(), listing.publisher(), "installed",
                OpenLogEvent.jsonDetails("version", listing.version(), "runtimeStore", runtimeStore.toString())));
        return installation;
    }

    /**
 * Downloads a package and updates a local runtime store.
 *
 * @param appId package id
 * @param version optional version
 * @param runtimeStore runtime package store root
 * @return install receipt
 */
    public JvlPackageInstallation update(String appId, String version, Path runtimeStore) {
        return update(appId, version, runtimeStore, JvlPackageInstallOptions.forced());
    }

    /**
 * Downloads a package and updates a local runtime store.
 *
 * @param appId package id
 * @param version optional version
 * @param runtimeStore runtime package store root
 * @param options runtime install options
 * @return install receipt
 */
    public JvlPackageInstallation update(String appId, String version, Path runtimeStore, JvlPackageInstallOptions options) {
        JvlStoreListing listing = find(appId, version);
        // Updates always run with force on, even when the caller's options turn it off. Null
        // options fall back to forced().
        JvlPackageInstallOptions safeOptions = options == null ? JvlPackageInstallOptions.forced() : options.withForce(true);
        JvlPackageInstallation installation = JvlPackageManager.at(runtimeStore).update(listing.packageFile(), safeOptions);
        openLogs.append(OpenLogEvent.create("store.app.updated", listing.appId(), "", safeOptions.tps(), listing.publisher(), "updated",
                OpenLogEvent.jsonDetails("version", listing.version(), "runtimeStore", runtimeStore.toString())));
        return installation;
    }

    /**
 * Downloads the target package, installs it, and rolls back history to target.
 * <p>
 * The downgrade itself is performed by the runtime package manager.
 *
 * @param appId package id
 * @param fromVersion current version for audit/error context
 * @param toVersion target version to install and activate
 * @param runtimeStore runtime package store root
 */
    public void rollback(String appId, String fromVersion, String toVersion, Path runtimeStore) {
        rollback(appId, fromVersion, toVersion, runtimeStore, JvlPackageInstallOptions.forced());
    }

    /**
 * Downloads the target package, installs it, and rolls back history to target.
 *
 * @param appId package id
 * @param fromVersion current version for audit/error context
 * @param toVersion target version to install and activate
 * @param runtimeStore runtime package store root
 * @param options runtime install options
 */
    public void rollback(String appId, String fromVersion, String toVersion, Path runtimeStore, JvlPackageInstallOptions options) {
        // Both versions must be active in the catalog. The "from" version is used only for that
        // check, the manager's rollback call and the audit event.
        JvlStoreListing from = find(appId, fromVersion);
        JvlStoreListing to = find(appId, toVersion);
        JvlPackageInstallOptions safeOptions = options == null ? JvlPackageInstallOptions.forced() : options.withForce(true);
        JvlPackageManager manager = JvlPackageManager.at(runtimeStore);
        // The target is installed before history is rolled back. Force is always set, so an
        // existing install of the target is replaced.
        manager.install(to.packageFile(), safeOptions);
        manager.rollback(to.appId(), from.version(), to.version());
        openLogs.append(OpenLogEvent.create("store.app.rolledback", to.appId(), "", safeOptions.tps(), to.publisher(), "rolled_back",
                OpenLogEvent.jsonDetails("fromVersion", from.version(), "toVersion", to.version(), "runtimeStore", runtimeStore.toString())));
    }

    /**
 * Removes a package from the local store catalog and deletes its stored package directory.
 *
 * @param appId package id
 * @param version package version
 */
    public void remove(String appId, String version) {
        // The directory is deleted before the "removed" row is written. If deletion throws, the
        // catalog still lists the version.
        JvlStoreListing listing = find(appId, version);
        deleteTree(listing.packageFile().getParent());
        // The removed row copies every field of the active listing and gets only a new status and
        // timestamp.
        appendCatalog(new JvlStoreListing(listing.appId(), listing.name(), listing.version(), listing.publisher(),
                listing.minRuntime(), listing.permissions(), listing.payloadSha256(), listing.packageFile(), listing.lawTitle(),
                listing.signatureAlg(), listing.trustLevel(), listing.categories(), listing.visibility(), "removed", now()));
        openLogs.append(OpenLogEvent.create("store.app.removed", listing.appId(), "", "", listing.publisher(), "removed",
                OpenLogEvent.jsonDetails("version", listing.version())));
    }

    /**
 * Records a local rating for a package version.
 *
 * @param appId package id
 * @param version optional version
 * @param stars 1..5
 * @param actor actor attribution
 * @param comment optional rating comment
 */
    public void rate(String appId, String version, int stars, String actor, String comment) {
        JvlStoreListing listing = find(appId, version);
        // The app is looked up first, so an unknown app fails before the star range check.
        if (stars < 1 || stars > 5) {
            throw new JvlStoreException("Rating must be between 1 and 5 stars.");
        }
        String createdAt = now();
        // createdAt is not escaped because now() returns an ISO-8601 timestamp.
        appendLine(root.resolve("ratings.jsonl"), "{\"appId\":\"%s\",\"version\":\"%s\",\"stars\":%d,\"actor\":\"%s\",\"comment\":\"%s\",\"createdAt\":\"%s\",\"createdTps\":\"%s\"}\n".formatted(
                JvlStoreJson.escape(listing.appId()),
                JvlStoreJson.escape(listing.version()),
                stars,
                JvlStoreJson.escape(actor == null ? "" : actor),
                JvlStoreJson.escape(comment == null ? "" : comment),
                createdAt,
                JvlStoreJson.escape(MelsarenTps.resolve("", createdAt))).trim());
        openLogs.append(OpenLogEvent.create("store.app.rated", listing.appId(), "", "", actor, "rated",
                OpenLogEvent.jsonDetails("version", listing.version(), "stars", Integer.toString(stars))));
    }

    /**
 * Records a visible report/flag against a package version.
 *
 * @param appId package id
 * @param version optional version
 * @param actor actor attribution
 * @param reason report reason
 */
    public void report(String appId, String version, String actor, String reason) {
        JvlStoreListing listing = find(appId, version);
        // Surrounding whitespace is trimmed, and a blank or null reason is rejected.
        String normalizedReason = reason == null ? "" : reason.trim();
        if (normalizedReason.isBlank()) {
            throw new JvlStoreException("Report reason is required.");
        }
        String createdAt = now();
        appendLine(root.resolve("reports.jsonl"), "{\"appId\":\"%s\",\"version\":\"%s\",\"actor\":\"%s\",\"reason\":\"%s\",\"createdAt\":\"%s\",\"createdTps\":\"%s\"}\n".formatted(
                JvlStoreJson.escape(listing.appId()),
                JvlStoreJson.escape(listing.version()),
                JvlStoreJson.escape(actor == null ? "" : actor),
                JvlStoreJson.escape(normalizedReason),
                createdAt,
                JvlStoreJson.escape(MelsarenTps.resolve("", createdAt))).trim());
        openLogs.append(OpenLogEvent.create("store.app.reported", listing.appId(), "", "", actor, "reported",
                OpenLogEvent.jsonDetails("version", listing.version(), "reason", normalizedReason)));
    }

    /**
 * Reads a package entry for portal rendering.
 *
 * @param listing store listing
 * @param entry package entry name
 * @return UTF-8 package entry contents
 */
    public String readPackageEntry(JvlStoreListing listing, String entry) {
        Map<String, byte[]> entries = JvlPackageValidator.readEntries(listing.packageFile());
        byte[] bytes = entries.get(entry);
        if (bytes == null) {
            throw new JvlStoreException("Package entry not found: " + entry);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
 * Reads a package entry for a listing version.
 *
 * @param appId package id
 * @param version optional version
 * @param entry package entry name
 * @return UTF-8 package entry contents
 */
    public String readPackageEntry(String appId, String version, String entry) {
        return readPackageEntry(find(appId, version), entry);
    }

    /**
     * Rebuilds the current catalog by replaying catalog.jsonl in file order. The key pairs app id
     * and version, so a later row for the same pair replaces the earlier one, which is how a
     * forced republish takes effect. A "removed" row drops the pair, and a publish after that
     * brings it back. Insertion order is irrelevant because every caller goes through list(),
     * which sorts.
     */
    private List<JvlStoreListing> activeListings() {
        Map<String, JvlStoreListing> byVersion = new LinkedHashMap<>();
        for (JvlStoreListing listing : catalogEvents()) {
            String key = listing.appId() + "\n" + listing.version();
            if ("removed".equals(listing.status())) {
                byVersion.remove(key);
            } else {
                byVersion.put(key, listing);
            }
        }
        return new ArrayList<>(byVersion.values());
    }

    /**
     * A missing catalog file means an empty store. Blank lines are skipped.
     */
    private List<JvlStoreListing> catalogEvents() {
        Path catalog = root.resolve("catalog.jsonl");
        if (!Files.isRegularFile(catalog)) {
            return List.of();
        }
        try {
            List<JvlStoreListing> listings = new ArrayList<>();
            for (String line : Files.readAllLines(catalog, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    listings.add(parseListing(line));
                }
            }
            return listings;
        } catch (IOException e) {
            throw new JvlStoreException("Could not read app store catalog: " + e.getMessage(), e);
        }
    }

    /**
     * A missing reviews file means no recorded reviews. Blank lines are skipped.
     */
    private List<JvlStoreReview> reviewEvents() {
        Path reviews = root.resolve("reviews.jsonl");
        if (!Files.isRegularFile(reviews)) {
            return List.of();
        }
        try {
            List<JvlStoreReview> parsed = new ArrayList<>();
            for (String line : Files.readAllLines(reviews, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    parsed.add(parseReview(line));
                }
            }
            return parsed;
        } catch (IOException e) {
            throw new JvlStoreException("Could not read app store reviews: " + e.getMessage(), e);
        }
    }

    private String latestVersion(String appId) {
        return list().stream()
                .filter(listing -> listing.appId().equals(appId))
                .map(JvlStoreListing::version)
                .max(JvlAppStore::compareVersions)
                .orElseThrow(() -> new JvlStoreException("App is not published in this store: " + appId));
    }

    private void appendCatalog(JvlStoreListing listing) {
        appendLine(root.resolve("catalog.jsonl"), listingJson(listing));
    }

    private void appendReview(JvlStoreReview review) {
        appendLine(root.resolve("reviews.jsonl"), reviewJson(review));
    }

    /**
     * Yields packages/<appId>/<version>/<appId>-<version>.jvlpkg, for example
     * packages/a.b/1.0.0/a.b-1.0.0.jvlpkg. remove() deletes that version directory.
     */
    private Path packageTarget(JvlPackageInfo info) {
        return root.resolve("packages").resolve(info.appId()).resolve(info.version())
                .resolve(info.appId() + "-" + info.version() + ".jvlpkg").normalize();
    }

    /**
     * The first matching rule wins, checked from the highest level down. An OpenLogs policy with
     * any event therefore outranks audited law and a verified developer. L0 is returned only when
     * the payload hash is blank.
     */
    private static JvlStoreTrustLevel trustLevel(
            JvlPackageInfo info,
            JvlStorePublishOptions options,
            boolean openLogsEnabled,
            boolean verifiedDeveloper) {
        if (options.nexteraCertified()) {
            return JvlStoreTrustLevel.L5_NEXTERA_CERTIFIED;
        }
        if (openLogsEnabled) {
            return JvlStoreTrustLevel.L4_OPENLOGS_ENABLED;
        }
        if (options.auditedLaw()) {
            return JvlStoreTrustLevel.L3_AUDITED_LAW;
        }
        if (verifiedDeveloper) {
            return JvlStoreTrustLevel.L2_VERIFIED_DEVELOPER;
        }
        return info.payloadSha256().isBlank() ? JvlStoreTrustLevel.L0_UNKNOWN : JvlStoreTrustLevel.L1_SIGNED_PACKAGE;
    }

    /**
     * A package counts as trusted only if the publisher has a DEVELOPER ledger record that is both
     * trusted and active. Keys are compared whenever the ledger key is non-blank, so a blank package
     * key fails against it, while a blank ledger key still passes. The package key is trimmed and
     * lowercased before comparison, but the ledger key is used as stored. Any registry error means
     * "not trusted".
     */
    private boolean trustedDeveloper(String publisher, String signatureKeySha256) {
        try {
            Optional<SoftIdRecord> record = developerRegistry().find(publisher, SoftIdKind.DEVELOPER);
            if (record.isEmpty() || !record.get().trusted() || !record.get().active()) {
                return false;
            }
            String trustedKey = record.get().keySha256();
            String packageKey = signatureKeySha256 == null ? "" : signatureKeySha256.trim().toLowerCase(Locale.ROOT);
            if (!trustedKey.isBlank() && !trustedKey.equals(packageKey)) {
                return false;
            }
            return true;
        } catch (SoftIdException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Prefers the ledger record. If the publisher has no record, or the registry throws, falls
     * back to the key in the package signature, reported as not verified but active.
     */
    private JvlStoreDeveloper developerFor(JvlStoreListing listing) {
        try {
            Optional<SoftIdRecord> record = developerRegistry().find(listing.publisher(), SoftIdKind.DEVELOPER);
            if (record.isPresent()) {
                return developer(record.get(), "developer-ledger");
            }
        } catch (SoftIdException | IllegalArgumentException ignored) {
            // Fall back to the key recorded in the package signature.
        }
        String signature = readPackageEntry(listing, "signature.jws");
        return new JvlStoreDeveloper(listing.publisher(), listing.publisher(), JvlStoreJson.string(signature, "keySha256"),
                false, true, "package-signature");
    }

    private SoftIdRegistry developerRegistry() {
        return SoftIdRegistry.at(root);
    }

    /**
     * "verified" requires both trusted and active. A trusted but inactive developer reports false.
     */
    private static JvlStoreDeveloper developer(SoftIdRecord record, String source) {
        return new JvlStoreDeveloper(record.softId(), record.label(), record.keySha256(),
                record.trusted() && record.active(), record.active(), source);
    }

    /**
     * Builds the review from entry names and declared permissions only. Any executable-looking
     * entry sends the malware status to manual review. Any permission whose risk is dangerous or
     * background sends the permission status to manual review.
     */
    private static JvlStoreReview reviewPackage(JvlPackageInfo info, Map<String, byte[]> entries, JvlStorePublishOptions options) {
        List<String> findings = malwareFindings(entries);
        List<String> permissionRisks = permissionRisks(info.permissions());
        // The matched strings come from permissionRisks() as "name:risk", for example
        // "x:dangerous".
        boolean needsPermissionReview = permissionRisks.stream()
                .anyMatch(risk -> risk.endsWith(":dangerous") || risk.endsWith(":background"));
        return new JvlStoreReview(info.appId(), info.version(), "validated",
                options.auditedLaw() ? "audited" : "validated",
                info.developmentSignature() ? "dev-signature-verified" : "verified",
                findings.isEmpty() ? "passed" : "manual-review",
                needsPermissionReview ? "manual-review" : "approved",
                permissionRisks, findings, now());
    }

    /**
     * Matches entry names against a suffix list, ignoring case, and never looks at content. For
     * example, "lib/native.SO" yields "executable-entry:lib/native.SO".
     */
    private static List<String> malwareFindings(Map<String, byte[]> entries) {
        List<String> findings = new ArrayList<>();
        for (String name : entries.keySet()) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.matches(".*\\.(apk|dex|so|jar|exe|dll|dylib|sh|bat|cmd|ps1)$")) {
                findings.add("executable-entry:" + name);
            }
        }
        return findings;
    }

    private static List<String> permissionRisks(List<String> permissions) {
        List<String> risks = new ArrayList<>();
        for (String permission : permissions) {
            MelsarenPermissionDefinition definition = MelsarenPermissionRegistry.describe(permission);
            MelsarenPermissionRisk risk = definition.risk();
            risks.add(definition.name() + ":" + risk.name().toLowerCase(Locale.ROOT));
        }
        return risks;
    }

    /**
     * trim() drops the trailing "\n" from the format string, and appendLine adds exactly one
     * newline back.
     */
    private static String listingJson(JvlStoreListing listing) {
        return "{\"appId\":\"%s\",\"name\":\"%s\",\"version\":\"%s\",\"publisher\":\"%s\",\"minRuntime\":\"%s\",\"permissions\":%s,\"payloadSha256\":\"%s\",\"packageFile\":\"%s\",\"lawTitle\":\"%s\",\"signatureAlg\":\"%s\",\"trustLevel\":\"%s\",\"categories\":%s,\"visibility\":\"%s\",\"status\":\"%s\",\"publishedAt\":\"%s\",\"publishedTps\":\"%s\"}\n".formatted(
                JvlStoreJson.escape(listing.appId()),
                JvlStoreJson.escape(listing.name()),
                JvlStoreJson.escape(listing.version()),
                JvlStoreJson.escape(listing.publisher()),
                JvlStoreJson.escape(listing.minRuntime()),
                JvlStoreJson.stringArrayJson(listing.permissions()),
                JvlStoreJson.escape(listing.payloadSha256()),
                JvlStoreJson.escape(listing.packageFile().toString()),
                JvlStoreJson.escape(listing.lawTitle()),
                JvlStoreJson.escape(listing.signatureAlg()),
                listing.trustLevel().code(),
                JvlStoreJson.stringArrayJson(listing.categories()),
                listing.visibility().name().toLowerCase(Locale.ROOT),
                JvlStoreJson.escape(listing.status()),
                JvlStoreJson.escape(listing.publishedAt()),
                JvlStoreJson.escape(listing.publishedTps())).trim();
    }

    /**
     * Also adds the trust label. The format string ends in "\n", but trim() removes it, so each
     * row stays on a single line inside the array.
     */
    private static String publicListingJson(JvlStoreListing listing) {
        return "{\"appId\":\"%s\",\"name\":\"%s\",\"version\":\"%s\",\"publisher\":\"%s\",\"minRuntime\":\"%s\",\"permissions\":%s,\"lawTitle\":\"%s\",\"signatureAlg\":\"%s\",\"trustLevel\":\"%s\",\"trustLabel\":\"%s\",\"categories\":%s,\"visibility\":\"%s\",\"publishedAt\":\"%s\",\"publishedTps\":\"%s\"}\n".formatted(
                JvlStoreJson.escape(listing.appId()),
                JvlStoreJson.escape(listing.name()),
                JvlStoreJson.escape(listing.version()),
                JvlStoreJson.escape(listing.publisher()),
                JvlStoreJson.escape(listing.minRuntime()),
                JvlStoreJson.stringArrayJson(listing.permissions()),
                JvlStoreJson.escape(listing.lawTitle()),
                JvlStoreJson.escape(listing.signatureAlg()),
                listing.trustLevel().code(),
                JvlStoreJson.escape(listing.trustLevel().label()),
                JvlStoreJson.stringArrayJson(listing.categories()),
                listing.visibility().name().toLowerCase(Locale.ROOT),
                JvlStoreJson.escape(listing.publishedAt()),
                JvlStoreJson.escape(listing.publishedTps())).trim();
    }

    private static String reviewJson(JvlStoreReview review) {
        return "{\"appId\":\"%s\",\"version\":\"%s\",\"manifestStatus\":\"%s\",\"lawStatus\":\"%s\",\"signatureStatus\":\"%s\",\"malwareStatus\":\"%s\",\"permissionStatus\":\"%s\",\"permissionRisks\":%s,\"findings\":%s,\"reviewedAt\":\"%s\",\"reviewedTps\":\"%s\"}\n".formatted(
                JvlStoreJson.escape(review.appId()),
                JvlStoreJson.escape(review.version()),
                JvlStoreJson.escape(review.manifestStatus()),
                JvlStoreJson.escape(review.lawStatus()),
                JvlStoreJson.escape(review.signatureStatus()),
                JvlStoreJson.escape(review.malwareStatus()),
                JvlStoreJson.escape(review.permissionStatus()),
                JvlStoreJson.stringArrayJson(review.permissionRisks()),
                JvlStoreJson.stringArrayJson(review.findings()),
                JvlStoreJson.escape(review.reviewedAt()),
                JvlStoreJson.escape(review.reviewedTps())).trim();
    }

    private static JvlStoreListing parseListing(String line) {
        return new JvlStoreListing(
                JvlStoreJson.requiredString(line, "appId", "catalog.jsonl"),
                JvlStoreJson.requiredString(line, "name", "catalog.jsonl"),
                JvlStoreJson.requiredString(line, "version", "catalog.jsonl"),
                JvlStoreJson.requiredString(line, "publisher", "catalog.jsonl"),
                JvlStoreJson.requiredString(line, "minRuntime", "catalog.jsonl"),
                JvlStoreJson.stringArray(line, "permissions"),
                JvlStoreJson.requiredString(line, "payloadSha256", "catalog.jsonl"),
                Path.of(JvlStoreJson.requiredString(line, "packageFile", "catalog.jsonl")),
                JvlStoreJson.requiredString(line, "lawTitle", "catalog.jsonl"),
                JvlStoreJson.requiredString(line, "signatureAlg", "catalog.jsonl"),
                JvlStoreTrustLevel.fromCode(JvlStoreJson.requiredString(line, "trustLevel", "catalog.jsonl")),
                JvlStoreJson.stringArray(line, "categories"),
                JvlStoreVisibility.from(JvlStoreJson.string(line, "visibility")),
                JvlStoreJson.requiredString(line, "status", "catalog.jsonl"),
                JvlStoreJson.requiredString(line, "publishedAt", "catalog.jsonl"));
    }

    private static JvlStoreReview parseReview(String line) {
        return new JvlStoreReview(
                JvlStoreJson.requiredString(line, "appId", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "version", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "manifestStatus", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "lawStatus", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "signatureStatus", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "malwareStatus", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "permissionStatus", "reviews.jsonl"),
                JvlStoreJson.stringArray(line, "permissionRisks"),
                JvlStoreJson.stringArray(line, "findings"),
                JvlStoreJson.requiredString(line, "reviewedAt", "reviews.jsonl"),
                JvlStoreJson.requiredString(line, "reviewedTps", "reviews.jsonl"));
    }

    /**
     * Creates parent directories and appends with CREATE and APPEND, so the first write creates
     * the file.
     */
    private static void appendLine(Path path, String line) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new JvlStoreException("Could not write " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes in reverse path order so that children go before their directories. A null or
     * missing root does nothing.
     */
    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) {
            return;
        }
        Path normalized = root.toAbsolutePath().normalize();
        try (Stream<Path> walk = Files.walk(normalized)) {
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            throw new JvlStoreException("Could not delete " + root + ": " + e.getMessage(), e);
        }
    }

    /**
     * A missing entry yields a null array, which the String constructor rejects with
     * NullPointerException.
     */
    private static String utf8(Map<String, byte[]> entries, String name) {
        return new String(entries.get(name), StandardCharsets.UTF_8);
    }

    /**
     * Requires at least two dot-separated segments, each starting with a letter. "a.b" passes,
     * while "app" and "a..b" are rejected. Surrounding whitespace is trimmed.
     */
    private static String requireAppId(String appId) {
        String normalized = appId == null ? "" : appId.trim();
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new JvlStoreException("Invalid Melsaren app id: " + appId);
        }
        return normalized;
    }

    /**
     * Accepts "1.2.3" with an optional "-" or "+" suffix, such as "1.2.3-rc.1". "1.2" and "v1.2.3"
     * are rejected.
     */
    private static String requireVersion(String version) {
        String normalized = version == null ? "" : version.trim();
        if (!normalized.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9_.-]+)?")) {
            throw new JvlStoreException("Invalid package version: " + version);
        }
        return normalized;
    }

    /**
     * Lowercases, then requires 1 to 64 characters starting with a letter, for example "tools" or
     * "dev-kit".
     */
    private static String requireCategory(String category) {
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z][a-z0-9-]{0,63}")) {
            throw new JvlStoreException("Invalid app category: " + category);
        }
        return normalized;
    }

    /**
     * Splits with limit 4, so "1.2.3-beta.1" gives ["1", "2", "3", "beta.1"]. A pre-release sorts
     * below its release, so "1.2.3-rc1" comes before "1.2.3". A missing part counts as "0". When all
     * parts tie, the whole strings decide, which keeps the order total: "1.2.3+a" sorts before
     * "1.2.3-a" because '+' comes before '-'.
     */
    private static int compareVersions(String left, String right) {
        String[] leftParts = left.split("[.+-]", 4);
        String[] rightParts = right.split("[.+-]", 4);
        for (int i = 0; i < Math.max(leftParts.length, rightParts.length); i++) {
            if (i == 3 && isPreRelease(left) != isPreRelease(right)) {
                return isPreRelease(left) ? -1 : 1;
            }
            String av = i < leftParts.length ? leftParts[i] : "0";
            String bv = i < rightParts.length ? rightParts[i] : "0";
            int result = compareVersionPart(av, bv);
            if (result != 0) {
                return result;
            }
        }
        return left.compareTo(right);
    }

    private static boolean isPreRelease(String version) {
        return version.matches("[0-9.]*-.*");
    }

    /**
     * Parts that are all digits compare as numbers, so "10" is greater than "9". Any other pair
     * compares as plain strings. A digit run too long for an int makes parseInt throw
     * NumberFormatException.
     */
    private static int compareVersionPart(String left, String right) {
        if (left.matches("\\d+") && right.matches("\\d+")) {
            return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
        }
        return left.compareTo(right);
    }

    /**
     * Uses the system default offset, so timestamps from different zones can carry different
     * offsets.
     */
    private static String now() {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now());
    }
}
