/*
 * Keeps Whisper messages, threads, drops, vault items, field rules, spaces, members, sync state,
 * storage quotas and attachment search entries as append-only JSON-lines ledgers under one store
 * directory, and writes an open-log event for each change. Each write appends one new line and
 * each read re-parses the whole ledger, so updates such as sync retries or re-indexing are extra
 * lines, and readers pick the newest per key by timestamp, then by id. New items go through create
 * or keep: these resolve the TPS, apply field rules and the storage quota, hash a proof, sign a
 * payload with the sender's key when one exists, encrypt on append, and index storage items for
 * search. Queries decrypt items on read and sort results in memory.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;
import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.identity.SoftIdKeyStore;
import io.melsaren.runtime.identity.SoftIdKind;
import io.melsaren.runtime.identity.SoftIdSignature;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WhisperStore {
    /**
     * Only the creation time is reversed, so items created at the same instant fall back to
     * ascending id, which keeps inbox, vault and space listings in a stable order.
     */
    private static final Comparator<WhisperItem> NEWEST_FIRST = Comparator
            .comparing(WhisperItem::createdAt)
            .reversed()
            .thenComparing(WhisperItem::id);

    /**
     * Each ledger is a JSON-lines file in the store's whisper folder; none is created before its
     * first append, and every reader treats a missing file as an empty list.
     */
    private final Path store;
    private final Path itemsLedger;
    private final Path rulesLedger;
    private final Path spacesLedger;
    private final Path membersLedger;
    private final Path syncLedger;
    private final Path quotaLedger;
    private final Path searchLedger;
    /**
     * Shared open-log file at the store root; write methods append their event here after the
     * ledger line is written.
     */
    private final OpenLogWriter openLogs;
    /**
     * Holds SoftID keys used both to sign new items in signatureJson and to check stored
     * signatures in verifySignature.
     */
    private final SoftIdKeyStore keyStore;
    /**
     * Encrypts items just before they are written to the items ledger, and decrypts each line as
     * items() reads it back.
     */
    private final WhisperLocalEncryption localEncryption;

    private WhisperStore(Path store) {
        // Normalizing to an absolute path fixes every ledger location at construction, so a later
        // change of working directory does not move the store.
        this.store = store.toAbsolutePath().normalize();
        this.itemsLedger = this.store.resolve("whisper/items.jsonl");
        this.rulesLedger = this.store.resolve("whisper/field-rules.jsonl");
        this.spacesLedger = this.store.resolve("whisper/spaces.jsonl");
        this.membersLedger = this.store.resolve("whisper/space-members.jsonl");
        this.syncLedger = this.store.resolve("whisper/sync.jsonl");
        this.quotaLedger = this.store.resolve("whisper/quotas.jsonl");
        this.searchLedger = this.store.resolve("whisper/search.jsonl");
        this.openLogs = OpenLogWriter.to(this.store.resolve("openlogs.jsonl"));
        this.keyStore = SoftIdKeyStore.at(this.store);
        this.localEncryption = WhisperLocalEncryption.at(this.store);
    }

    /**
     * Only builds paths and helpers; no file is read or created until a query or append runs.
     */
    public static WhisperStore at(Path store) {
        return new WhisperStore(store);
    }

    public Path itemsLedger() {
        return itemsLedger;
    }

    public Path rulesLedger() {
        return rulesLedger;
    }

    public Path spacesLedger() {
        return spacesLedger;
    }

    public Path membersLedger() {
        return membersLedger;
    }

    public Path syncLedger() {
        return syncLedger;
    }

    public Path quotaLedger() {
        return quotaLedger;
    }

    public Path searchLedger() {
        return searchLedger;
    }

    /**
     * The key folder comes from the encryption helper, not from the ledger paths above.
     */
    public Path encryptionKeysRoot() {
        return localEncryption.keysRoot();
    }

    /**
     * The body must contain non-whitespace text; subject and URI stay empty and the size is zero,
     * so a plain whisper is never charged against a quota or indexed.
     */
    public WhisperItem send(String from, String to, String body, String actor, String tps) {
        if (body == null || body.isBlank()) {
            throw new WhisperException("Whisper body is required.");
        }
        return create(WhisperItemType.WHISPER, from, to, "", body, "", 0L, "", actor, tps);
    }

    /**
     * Either subject or body may be blank, but not both.
     */
    public WhisperItem openThread(String from, String to, String subject, String body, String actor, String tps) {
        if ((subject == null || subject.isBlank()) && (body == null || body.isBlank())) {
            throw new WhisperException("Whisper thread requires a subject or body.");
        }
        return create(WhisperItemType.THREAD, from, to, subject, body, "", 0L, "", actor, tps);
    }

    public WhisperItem drop(String from, String to, String name, String storageUri, String actor, String tps) {
        return drop(from, to, name, storageUri, estimateStorageBytes(name, storageUri), actor, tps);
    }

    /**
     * A negative size is clamped to zero inside create, and a zero-size drop is neither charged
     * against a quota nor indexed for search.
     */
    public WhisperItem drop(String from, String to, String name, String storageUri, long storageBytes, String actor, String tps) {
        if (storageUri == null || storageUri.isBlank()) {
            throw new WhisperException("Whisper drop requires a storage URI.");
        }
        return create(WhisperItemType.DROP, from, to, name, "", storageUri, storageBytes, "", actor, tps);
    }

    public WhisperItem dropToSpace(String spaceId, String from, String name, String storageUri, String actor, String tps) {
        return dropToSpace(spaceId, from, name, storageUri, estimateStorageBytes(name, storageUri), actor, tps);
    }

    /**
     * Membership is checked before create, so a non-member fails without writing anything; the
     * recipient stays empty, so no field rule applies, and the space id becomes the storage owner
     * charged for the bytes.
     */
    public WhisperItem dropToSpace(String spaceId, String from, String name, String storageUri, long storageBytes, String actor, String tps) {
        if (storageUri == null || storageUri.isBlank()) {
            throw new WhisperException("Whisper space drop requires a storage URI.");
        }
        requireMember(spaceId, from);
        return create(WhisperItemType.DROP, from, "", name, "", storageUri, storageBytes, spaceId, actor, tps);
    }

    /**
     * Same membership check as space drops; with no recipient there is no rule lookup, so the
     * thread is always QUEUED with notify on.
     */
    public WhisperItem openSpaceThread(String spaceId, String from, String subject, String body, String actor, String tps) {
        if ((subject == null || subject.isBlank()) && (body == null || body.isBlank())) {
            throw new WhisperException("Whisper space thread requires a subject or body.");
        }
        requireMember(spaceId, from);
        return create(WhisperItemType.THREAD, from, "", subject, body, "", 0L, spaceId, actor, tps);
    }

    /**
     * The size falls back to the same name-plus-URI byte estimate used by drop.
     */
    public WhisperItem keep(String owner, String name, String storageUri, String actor, String tps) {
        return keep(owner, name, storageUri, estimateStorageBytes(name, storageUri), actor, tps);
    }

    /**
     * Vault items bypass create and field rules entirely; the item is built here with space
     * "vault", status KEPT and notify off.
     */
    public WhisperItem keep(String owner, String name, String storageUri, long storageBytes, String actor, String tps) {
        if (storageUri == null || storageUri.isBlank()) {
            throw new WhisperException("Whisper vault item requires a storage URI.");
        }
        OffsetDateTime now = OffsetDateTime.now();
        String normalizedOwner = SoftId.parse(owner).normalized();
        String resolvedTps = MelsarenTps.resolve(tps, now);
        long normalizedStorageBytes = Math.max(0L, storageBytes);
        // Quota is checked against the owner's already stored items before this one is written; a
        // zero size skips the check.
        requireStorageQuota(normalizedOwner, normalizedStorageBytes);
        // The proof hashes the owner, an empty recipient, the name in the subject slot and the URI
        // in the body slot.
        String proofSha256 = proof(normalizedOwner, "", name, storageUri);
        // The signed payload repeats the item's field values in the order that
        // signedPayload(WhisperItem) rebuilds them, so verifySignature can recompute identical
        // text later.
        WhisperItem item = new WhisperItem(
                WhisperItem.newId(WhisperItemType.VAULT_ITEM),
                WhisperItemType.VAULT_ITEM,
                normalizedOwner,
                "",
                name,
                "",
                storageUri,
                normalizedStorageBytes,
                "vault",
                WhisperDeliveryStatus.KEPT,
                false,
                proofSha256,
                signatureJson(normalizedOwner, signedPayload(
                        WhisperItemType.VAULT_ITEM,
                        normalizedOwner,
                        "",
                        name,
                        "",
                        storageUri,
                        normalizedStorageBytes,
                        "vault",
                        WhisperDeliveryStatus.KEPT,
                        false,
                        proofSha256,
                        resolvedTps), actor, resolvedTps),
                now,
                resolvedTps
        );
        // Appending also writes a search entry and its log event when the size is above zero, so
        // that event precedes the vault.kept event.
        appendItem(item, actor);
        log("whisper.vault.kept", item, normalizeActor(actor), "kept");
        return item;
    }

    /**
     * Rules are only appended, never replaced; a later matching rule takes priority because
     * fieldRules lists newest first and matchingRule takes the first match.
     */
    public WhisperFieldRule addRule(
            String owner,
            String from,
            String type,
            WhisperFieldAction action,
            boolean notify,
            String actor,
            String tps
    ) {
        OffsetDateTime now = OffsetDateTime.now();
        // The tick-auth flag is set only for REQUIRE_TICKAUTH; statusFor still maps that action to
        // QUEUED, so the flag is what distinguishes it.
        WhisperFieldRule rule = new WhisperFieldRule(
                WhisperFieldRule.newId(),
                owner,
                from,
                type,
                action,
                notify,
                action == WhisperFieldAction.REQUIRE_TICKAUTH,
                now,
                MelsarenTps.resolve(tps, now)
        );
        appendRule(rule);
        openLogs.append(OpenLogEvent.create(
                "whisper.field.rule.created",
                "one.nextera.whisper",
                "",
                rule.createdTps(),
                normalizeActor(actor),
                rule.action().code(),
                OpenLogEvent.jsonDetails(
                        "ruleId", rule.id(),
                        "owner", rule.owner(),
                        "from", rule.from(),
                        "type", rule.type(),
                        "shouldNotify", Boolean.toString(rule.shouldNotify())
                )
        ));
        return rule;
    }

    /**
     * Writes the space first, then an OWNER membership row for its owner, so the owner passes
     * requireMember and isSpaceAdmin for the new space.
     */
    public WhisperSpace createSpace(String owner, String name, String description, String actor, String tps) {
        OffsetDateTime now = OffsetDateTime.now();
        String resolvedTps = MelsarenTps.resolve(tps, now);
        WhisperSpace space = new WhisperSpace(WhisperSpace.newId(), owner, name, description, now, resolvedTps);
        appendSpace(space);
        WhisperSpaceMember ownerMember = new WhisperSpaceMember(space.id(), space.owner(), WhisperSpaceRole.OWNER, normalizeActor(actor), now, resolvedTps);
        appendMember(ownerMember);
        openLogs.append(OpenLogEvent.create(
                "whisper.space.created",
                "one.nextera.whisper",
                "",
                space.createdTps(),
                normalizeActor(actor),
                "created",
                OpenLogEvent.jsonDetails("spaceId", space.id(), "owner", space.owner(), "name", space.name())
        ));
        return space;
    }

    /**
     * The actor must be the space owner or hold an OWNER or ADMIN row; a null role becomes MEMBER.
     * Existing rows are not consulted, so adding the same member twice appends a second row that
     * members(spaceId) also returns.
     */
    public WhisperSpaceMember addSpaceMember(String spaceId, String member, WhisperSpaceRole role, String actor, String tps) {
        // An unknown space id throws before any permission check or write.
        WhisperSpace space = findSpace(spaceId).orElseThrow(() -> new WhisperException("Unknown Whisper space: " + spaceId));
        String normalizedActor = normalizeActor(actor);
        if (!space.owner().equals(normalizedActor) && !isSpaceAdmin(space.id(), normalizedActor)) {
            throw new WhisperException("Only a Whisper space owner or admin can add members.");
        }
        OffsetDateTime now = OffsetDateTime.now();
        WhisperSpaceMember added = new WhisperSpaceMember(
                space.id(),
                member,
                role == null ? WhisperSpaceRole.MEMBER : role,
                normalizedActor,
                now,
                MelsarenTps.resolve(tps, now)
        );
        appendMember(added);
        openLogs.append(OpenLogEvent.create(
                "whisper.space.member.added",
                "one.nextera.whisper",
                "",
                added.createdTps(),
                normalizedActor,
                added.role().code(),
                OpenLogEvent.jsonDetails("spaceId", added.spaceId(), "member", added.member(), "role", added.role().code())
        ));
        return added;
    }

    /**
     * A new entry starts PENDING with zero attempts and the item's proof as its local proof; both
     * timestamps are now, so syncQueue treats it as due at once. A null policy becomes LOCAL_WINS.
     */
    public WhisperSyncRecord enqueueSync(
            String itemId,
            String endpoint,
            WhisperSyncConflictPolicy policy,
            String actor,
            String tps
    ) {
        // Fails before anything is written when the item id is unknown.
        WhisperItem item = findItem(itemId).orElseThrow(() -> new WhisperException("Unknown Whisper item: " + itemId));
        OffsetDateTime now = OffsetDateTime.now();
        WhisperSyncRecord record = new WhisperSyncRecord(
                WhisperSyncRecord.newId(),
                item.id(),
                endpoint,
                WhisperSyncStatus.PENDING,
                policy == null ? WhisperSyncConflictPolicy.LOCAL_WINS : policy,
                0,
                item.proofSha256(),
                "",
                "",
                "",
                now,
                now,
                MelsarenTps.resolve(tps, now)
        );
        appendSync(record);
        logSync("whisper.sync.queued", record, normalizeActor(actor), "queued");
        return record;
    }

    /**
     * Builds on the latest record for this item and endpoint; if none exists, one is enqueued
     * first, so the ledger gains a PENDING line and its queued event before the failure line.
     */
    public WhisperSyncRecord recordSyncFailure(String itemId, String endpoint, String error, String actor, String tps) {
        WhisperItem item = findItem(itemId).orElseThrow(() -> new WhisperException("Unknown Whisper item: " + itemId));
        WhisperSyncRecord previous = latestSync(item.id(), endpoint)
                .orElseGet(() -> enqueueSync(item.id(), endpoint, WhisperSyncConflictPolicy.LOCAL_WINS, actor, tps));
        OffsetDateTime now = OffsetDateTime.now();
        // Example: previous attempts 4 gives 5, which reaches the limit, so the record is FAILED
        // with the next attempt 480 seconds out; previous attempts 0 gives RETRY after 30 seconds.
        int attempts = previous.attempts() + 1;
        // FAILED records leave syncQueue, which keeps only PENDING and RETRY records.
        WhisperSyncStatus status = attempts >= 5 ? WhisperSyncStatus.FAILED : WhisperSyncStatus.RETRY;
        WhisperSyncRecord record = new WhisperSyncRecord(
                WhisperSyncRecord.newId(),
                item.id(),
                previous.endpoint(),
                status,
                previous.conflictPolicy(),
                attempts,
                item.proofSha256(),
                previous.remoteProofSha256(),
                previous.receiptTps(),
                error,
                now.plusSeconds(retryDelaySeconds(attempts)),
                now,
                MelsarenTps.resolve(tps, now)
        );
        appendSync(record);
        // The event type follows the status, but the details use the same fields either way.
        logSync(status == WhisperSyncStatus.FAILED ? "whisper.sync.failed" : "whisper.sync.retry", record, normalizeActor(actor), status.code());
        return record;
    }

    /**
     * Like a failure, a receipt with no prior record enqueues one first, then records against it.
     */
    public WhisperSyncRecord recordDeliveryReceipt(String itemId, String endpoint, String remoteProofSha256, String actor, String tps) {
        WhisperItem item = findItem(itemId).orElseThrow(() -> new WhisperException("Unknown Whisper item: " + itemId));
        WhisperSyncRecord previous = latestSync(item.id(), endpoint)
                .orElseGet(() -> enqueueSync(item.id(), endpoint, WhisperSyncConflictPolicy.LOCAL_WINS, actor, tps));
        // A blank remote proof is taken to be the local proof, so such a receipt always records
        // DELIVERED.
        String remoteProof = remoteProofSha256 == null || remoteProofSha256.isBlank() ? item.proofSha256() : remoteProofSha256;
        // Proofs are compared without regard to case; a mismatch records a CONFLICT carrying the
        // previous policy instead of a delivery.
        if (!item.proofSha256().equalsIgnoreCase(remoteProof)) {
            return recordConflict(item, previous.endpoint(), remoteProof, previous.conflictPolicy(), actor, tps);
        }
        OffsetDateTime now = OffsetDateTime.now();
        String resolvedTps = MelsarenTps.resolve(tps, now);
        // Attempts carry over unchanged, and the receipt TPS is set to this record's own TPS.
        WhisperSyncRecord record = new WhisperSyncRecord(
                WhisperSyncRecord.newId(),
                item.id(),
                previous.endpoint(),
                WhisperSyncStatus.DELIVERED,
                previous.conflictPolicy(),
                previous.attempts(),
                item.proofSha256(),
                remoteProof,
                resolvedTps,
                "",
                now,
                now,
                resolvedTps
        );
        appendSync(record);
        logSync("whisper.sync.receipt.recorded", record, normalizeActor(actor), "delivered");
        return record;
    }

    /**
     * Looks the item up by id, then delegates; a null policy becomes LOCAL_WINS in the private
     * form.
     */
    public WhisperSyncRecord recordConflict(
            String itemId,
            String endpoint,
            String remoteProofSha256,
            WhisperSyncConflictPolicy policy,
            String actor,
            String tps
    ) {
        WhisperItem item = findItem(itemId).orElseThrow(() -> new WhisperException("Unknown Whisper item: " + itemId));
        return recordConflict(item, endpoint, remoteProofSha256, policy, actor, tps);
    }

    /**
     * Used bytes and item count come from storageQuota at call time; only the limit is new,
     * clamped at zero, and a zero limit means unlimited in requireStorageQuota.
     */
    public WhisperStorageQuota setStorageQuota(String owner, long limitBytes, String actor, String tps) {
        OffsetDateTime now = OffsetDateTime.now();
        WhisperStorageQuota current = storageQuota(owner);
        WhisperStorageQuota quota = WhisperStorageQuota.report(
                current.owner(),
                Math.max(0L, limitBytes),
                current.usedBytes(),
                current.itemCount(),
                now,
                MelsarenTps.resolve(tps, now)
        );
        appendQuota(quota);
        // The log result is exceeded when the new report flags it and set otherwise; the limit
        // line is stored in both cases.
        openLogs.append(OpenLogEvent.create(
                "whisper.storage.quota.set",
                "one.nextera.whisper",
                "",
                quota.createdTps(),
                normalizeActor(actor),
                quota.exceeded() ? "exceeded" : "set",
                OpenLogEvent.jsonDetails(
                        "owner", quota.owner(),
                        "limitBytes", Long.toString(quota.limitBytes()),
                        "usedBytes", Long.toString(quota.usedBytes()),
                        "remainingBytes", Long.toString(quota.remainingBytes()),
                        "itemCount", Long.toString(quota.itemCount())
                )
        ));
        return quota;
    }

    public WhisperStorageQuota storageQuota(String owner) {
        String normalizedOwner = WhisperStorageQuota.normalizeOwner(owner);
        // The limit is the last quota line for this owner in file order, or 0 when the owner has
        // none.
        long limit = quotaRecords().stream()
                .filter(row -> row.owner().equals(normalizedOwner))
                .reduce((first, second) -> second)
                .map(WhisperStorageQuota::limitBytes)
                .orElse(0L);
        // Usage sums the sizes of the owner's unblocked Drops and Vault items with a positive
        // size, so blocked or zero-size items never count.
        long used = storageItemsFor(normalizedOwner).stream()
                .mapToLong(WhisperItem::storageBytes)
                .sum();
        long itemCount = storageItemsFor(normalizedOwner).size();
        // Reports built here carry an empty TPS; only setStorageQuota stores a resolved one.
        return WhisperStorageQuota.report(normalizedOwner, limit, used, itemCount, OffsetDateTime.now(), "");
    }

    /**
     * Lets callers re-index an item with a preview; the newest entry per item is the one search
     * uses.
     */
    public WhisperSearchRecord indexAttachment(String itemId, String preview, String actor, String tps) {
        WhisperItem item = findItem(itemId).orElseThrow(() -> new WhisperException("Unknown Whisper item: " + itemId));
        return indexAttachment(item, preview, actor, tps);
    }

    /**
     * A query with no terms of two or more letters or digits, such as "a", matches every entry the
     * owner has; all then score 0, so order falls back to most recently indexed first.
     */
    public List<WhisperSearchRecord> searchAttachments(String owner, String query) {
        String normalizedOwner = WhisperStorageQuota.normalizeOwner(owner);
        List<String> queryTerms = searchTerms(query);
        return latestSearchRecords().stream()
                .filter(record -> record.owner().equals(normalizedOwner))
                .filter(record -> queryTerms.isEmpty() || matchesAllTerms(record, queryTerms))
                .sorted((left, right) -> compareSearch(left, right, queryTerms))
                .toList();
    }

    /**
     * Results are newest first with id as tie-breaker; which items qualify is left to inboxFor and
     * vaultFor.
     */
    public List<WhisperItem> inbox(String owner) {
        return items().stream()
                .filter(item -> item.inboxFor(owner))
                .sorted(NEWEST_FIRST)
                .toList();
    }

    public List<WhisperItem> vault(String owner) {
        return items().stream()
                .filter(item -> item.vaultFor(owner))
                .sorted(NEWEST_FIRST)
                .toList();
    }

    /**
     * The owner is parsed and normalized as a SoftID; newest-first order is what matchingRule
     * relies on.
     */
    public List<WhisperFieldRule> fieldRules(String owner) {
        String normalized = SoftId.parse(owner).normalized();
        return rules().stream()
                .filter(rule -> rule.owner().equals(normalized))
                .sorted(Comparator.comparing(WhisperFieldRule::createdAt).reversed())
                .toList();
    }

    /**
     * Returns the first space line in file order whose id equals the normalized id.
     */
    public Optional<WhisperSpace> findSpace(String spaceId) {
        String normalized = WhisperSpace.normalizeId(spaceId);
        return spaces().stream().filter(space -> space.id().equals(normalized)).findFirst();
    }

    /**
     * Any membership row counts, whatever its role, and repeated rows collapse through distinct.
     */
    public List<WhisperSpace> spacesFor(String member) {
        String normalized = SoftId.parse(member).normalized();
        List<String> spaceIds = members().stream()
                .filter(row -> row.member().equals(normalized))
                .map(WhisperSpaceMember::spaceId)
                .distinct()
                .toList();
        return spaces().stream()
                .filter(space -> spaceIds.contains(space.id()))
                .sorted(Comparator.comparing(WhisperSpace::createdAt).reversed().thenComparing(WhisperSpace::id))
                .toList();
    }

    /**
     * Sorted by role in its declared enum order, then by member.
     */
    public List<WhisperSpaceMember> members(String spaceId) {
        String normalized = WhisperSpace.normalizeId(spaceId);
        return members().stream()
                .filter(member -> member.spaceId().equals(normalized))
                .sorted(Comparator.comparing(WhisperSpaceMember::role).thenComparing(WhisperSpaceMember::member))
                .toList();
    }

    /**
     * Compares only the item's space field; the caller's membership is not checked here.
     */
    public List<WhisperItem> spaceItems(String spaceId) {
        String normalized = WhisperSpace.normalizeId(spaceId);
        return items().stream()
                .filter(item -> item.space().equals(normalized))
                .sorted(NEWEST_FIRST)
                .toList();
    }

    /**
     * Uses only the newest record per key, so an entry later delivered, failed or in conflict
     * leaves the queue; the earliest next attempt comes first.
     */
    public List<WhisperSyncRecord> syncQueue() {
        return latestSyncRecords().stream()
                .filter(record -> record.status() == WhisperSyncStatus.PENDING || record.status() == WhisperSyncStatus.RETRY)
                .sorted(Comparator.comparing(WhisperSyncRecord::nextAttemptAt).thenComparing(WhisperSyncRecord::id))
                .toList();
    }

    /**
     * Each listed receipt is the latest record for its key, newest first.
     */
    public List<WhisperSyncRecord> deliveryReceipts() {
        return latestSyncRecords().stream()
                .filter(record -> record.status() == WhisperSyncStatus.DELIVERED)
                .sorted(Comparator.comparing(WhisperSyncRecord::createdAt).reversed().thenComparing(WhisperSyncRecord::id))
                .toList();
    }

    /**
     * Each listed conflict is the latest record for its key, so a later delivery removes it from
     * this list.
     */
    public List<WhisperSyncRecord> syncConflicts() {
        return latestSyncRecords().stream()
                .filter(record -> record.status() == WhisperSyncStatus.CONFLICT)
                .sorted(Comparator.comparing(WhisperSyncRecord::createdAt).reversed().thenComparing(WhisperSyncRecord::id))
                .toList();
    }

    /**
     * Owners come first from quota lines, then from storage items, and the set removes repeats;
     * each gets a fresh report, so space ids that hold drops appear beside SoftIDs.
     */
    public List<WhisperStorageQuota> storageQuotas() {
        LinkedHashSet<String> owners = new LinkedHashSet<>();
        quotaRecords().stream().map(WhisperStorageQuota::owner).forEach(owners::add);
        items().stream()
                .filter(WhisperStore::isStorageItem)
                .map(WhisperStore::storageOwner)
                .forEach(owners::add);
        return owners.stream()
                .map(this::storageQuota)
                .sorted(Comparator.comparing(WhisperStorageQuota::owner))
                .toList();
    }

    /**
     * Raw index lines in file order; latestSearchRecords narrows them to one per item.
     */
    public List<WhisperSearchRecord> searchRecords() {
        if (!Files.isRegularFile(searchLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(searchLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseSearch)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper search ledger " + searchLedger + ": " + e.getMessage(), e);
        }
    }

    /**
     * Unsigned items carry "{}" and return false, as does any signature that cannot be parsed.
     * Otherwise the payload is rebuilt from the item's fields, so a changed field or payload
     * format makes the check fail.
     */
    public boolean verifySignature(WhisperItem item) {
        if (item == null || item.signatureJson().isBlank() || "{}".equals(item.signatureJson())) {
            return false;
        }
        try {
            SoftIdSignature signature = SoftIdSignature.fromJson(item.signatureJson());
            return keyStore.verify(signature, signedPayload(item));
        } catch (SoftIdException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Every call re-reads and decrypts the whole ledger; methods that call items() more than once
     * repeat that work.
     */
    public List<WhisperItem> items() {
        if (!Files.isRegularFile(itemsLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(itemsLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseItem)
                    .map(localEncryption::decryptFromLedger)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper items " + itemsLedger + ": " + e.getMessage(), e);
        }
    }

    /**
     * Trims the id and returns the first match in file order.
     */
    public Optional<WhisperItem> findItem(String itemId) {
        String normalized = itemId == null ? "" : itemId.trim();
        return items().stream().filter(item -> item.id().equals(normalized)).findFirst();
    }

    /**
     * Spaces, members, rules, sync and quota readers follow the same pattern: a missing file gives
     * an empty list, blank lines are skipped, and an I/O error becomes a WhisperException.
     */
    public List<WhisperSpace> spaces() {
        if (!Files.isRegularFile(spacesLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(spacesLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseSpace)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper spaces " + spacesLedger + ": " + e.getMessage(), e);
        }
    }

    public List<WhisperSpaceMember> members() {
        if (!Files.isRegularFile(membersLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(membersLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseMember)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper space members " + membersLedger + ": " + e.getMessage(), e);
        }
    }

    public List<WhisperFieldRule> rules() {
        if (!Files.isRegularFile(rulesLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(rulesLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseRule)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper field rules " + rulesLedger + ": " + e.getMessage(), e);
        }
    }

    public List<WhisperSyncRecord> syncRecords() {
        if (!Files.isRegularFile(syncLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(syncLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseSync)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper sync ledger " + syncLedger + ": " + e.getMessage(), e);
        }
    }

    public List<WhisperStorageQuota> quotaRecords() {
        if (!Files.isRegularFile(quotaLedger)) {
            return List.of();
        }
        try {
            return Files.readAllLines(quotaLedger, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.isBlank())
                    .map(WhisperJson::parseQuota)
                    .toList();
        } catch (IOException e) {
            throw new WhisperException("Could not read Whisper quota ledger " + quotaLedger + ": " + e.getMessage(), e);
        }
    }

    /**
     * Shared path for whispers, threads and drops. It resolves both parties and takes the delivery
     * status from the recipient's newest matching field rule. It then charges quota unless the
     * item is blocked, hashes the proof, signs, appends and logs.
     */
    private WhisperItem create(
            WhisperItemType type,
            String from,
            String to,
            String subject,
            String body,
            String storageUri,
            long storageBytes,
            String space,
            String actor,
            String tps
    ) {
        OffsetDateTime now = OffsetDateTime.now();
        String normalizedFrom = SoftId.parse(from).normalized();
        // A blank recipient gives an empty to and no rule lookup, which is how space threads and
        // space drops avoid field rules.
        String normalizedTo = to == null || to.isBlank() ? "" : SoftId.parse(to).normalized();
        Optional<WhisperFieldRule> rule = normalizedTo.isBlank()
                ? Optional.empty()
                : matchingRule(normalizedTo, normalizedFrom, type);
        WhisperDeliveryStatus status = statusFor(rule);
        // Without a rule, the recipient is notified by default.
        boolean shouldNotify = rule.map(WhisperFieldRule::shouldNotify).orElse(true);
        String resolvedTps = MelsarenTps.resolve(tps, now);
        long normalizedStorageBytes = Math.max(0L, storageBytes);
        // Blocked items are still stored but skip the quota check; isStorageItem also leaves them
        // out of usage and search.
        if (status != WhisperDeliveryStatus.BLOCKED) {
            requireStorageQuota(storageOwner(type, normalizedFrom, normalizedTo, space), normalizedStorageBytes);
        }
        // Body and URI are concatenated with no separator inside the hashed text.
        String proofSha256 = proof(normalizedFrom, normalizedTo, subject, body + storageUri);
        // Signed with the sender's USER key; when no private key exists, the item stores "{}" and
        // counts as unsigned.
        String signatureJson = signatureJson(normalizedFrom, signedPayload(
                type,
                normalizedFrom,
                normalizedTo,
                subject,
                body,
                storageUri,
                normalizedStorageBytes,
                space,
                status,
                shouldNotify,
                proofSha256,
                resolvedTps
        ), actor, resolvedTps);
        WhisperItem item = new WhisperItem(
                WhisperItem.newId(type),
                type,
                normalizedFrom,
                normalizedTo,
                subject,
                body,
                storageUri,
                normalizedStorageBytes,
                space,
                status,
                shouldNotify,
                proofSha256,
                signatureJson,
                now,
                resolvedTps
        );
        appendItem(item, actor);
        log(logType(type, status), item, normalizeActor(actor), status.code());
        return item;
    }

    /**
     * The recipient is the rule owner, and the first match in newest-first order wins.
     */
    private Optional<WhisperFieldRule> matchingRule(String owner, String from, WhisperItemType type) {
        return fieldRules(owner).stream().filter(rule -> rule.matches(from, type)).findFirst();
    }

    /**
     * Only BLOCK and SILENT change the outcome; ALLOW and REQUIRE_TICKAUTH both give QUEUED, the
     * same as having no rule.
     */
    private static WhisperDeliveryStatus statusFor(Optional<WhisperFieldRule> rule) {
        if (rule.isEmpty()) {
            return WhisperDeliveryStatus.QUEUED;
        }
        return switch (rule.orElseThrow().action()) {
            case ALLOW -> WhisperDeliveryStatus.QUEUED;
            case SILENT -> WhisperDeliveryStatus.SILENT;
            case BLOCK -> WhisperDeliveryStatus.BLOCKED;
            case REQUIRE_TICKAUTH -> WhisperDeliveryStatus.QUEUED;
        };
    }

    /**
     * Writes the encrypted form, then indexes from the item as passed in; the index step writes
     * its own search line and log event before the caller logs the item.
     */
    private void appendItem(WhisperItem item, String actor) {
        WhisperItem encrypted = localEncryption.encryptForLedger(item, actor);
        append(itemsLedger, WhisperJson.item(encrypted));
        if (isStorageItem(item)) {
            indexAttachment(item, "", actor, item.createdTps());
        }
    }

    private void appendRule(WhisperFieldRule rule) {
        append(rulesLedger, WhisperJson.rule(rule));
    }

    private void appendSpace(WhisperSpace space) {
        append(spacesLedger, WhisperJson.space(space));
    }

    private void appendMember(WhisperSpaceMember member) {
        append(membersLedger, WhisperJson.member(member));
    }

    private void appendSync(WhisperSyncRecord record) {
        append(syncLedger, WhisperJson.sync(record));
    }

    private void appendQuota(WhisperStorageQuota quota) {
        append(quotaLedger, WhisperJson.quota(quota));
    }

    private void appendSearch(WhisperSearchRecord record) {
        append(searchLedger, WhisperJson.search(record));
    }

    /**
     * Creates the whisper folder on first use. Each record is one line ending in a newline,
     * written with create and append so earlier lines are never rewritten. I/O failures become
     * WhisperException.
     */
    private static void append(Path path, String line) {
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(
                    path,
                    line + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException e) {
            throw new WhisperException("Could not write Whisper ledger " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * The signed detail is false only for "{}". Encrypted is true when the item reports local
     * encryption, or when any of subject, body or URI is non-blank.
     */
    private void log(String type, WhisperItem item, String actor, String result) {
        openLogs.append(OpenLogEvent.create(
                type,
                "one.nextera.whisper",
                "",
                item.createdTps(),
                actor,
                result,
                OpenLogEvent.jsonDetails(
                        "itemId", item.id(),
                        "kind", item.type().code(),
                        "from", item.from(),
                        "to", item.to(),
                        "storageBytes", Long.toString(item.storageBytes()),
                        "shouldNotify", Boolean.toString(item.shouldNotify()),
                        "proofSha256", item.proofSha256(),
                        "signed", Boolean.toString(!"{}".equals(item.signatureJson())),
                        "encrypted", Boolean.toString(item.hasLocalEncryption() || hasSensitiveFields(item))
                )
        ));
    }

    private void logSync(String type, WhisperSyncRecord record, String actor, String result) {
        openLogs.append(OpenLogEvent.create(
                type,
                "one.nextera.whisper",
                "",
                record.createdTps(),
                actor,
                result,
                OpenLogEvent.jsonDetails(
                        "syncId", record.id(),
                        "itemId", record.itemId(),
                        "endpoint", record.endpoint(),
                        "status", record.status().code(),
                        "attempts", Integer.toString(record.attempts()),
                        "conflictPolicy", record.conflictPolicy().code(),
                        "localProofSha256", record.localProofSha256(),
                        "remoteProofSha256", record.remoteProofSha256()
                )
        ));
    }

    /**
     * A blocked item always logs as blocked, whatever its type.
     */
    private static String logType(WhisperItemType type, WhisperDeliveryStatus status) {
        if (status == WhisperDeliveryStatus.BLOCKED) {
            return "whisper.field.blocked";
        }
        return switch (type) {
            case WHISPER -> "whisper.sent";
            case THREAD, LETTER, NOTICE, REQUEST, BROADCAST -> "whisper.thread.opened";
            case DROP -> "whisper.drop.created";
            case VAULT_ITEM -> "whisper.vault.kept";
            case SPACE -> "whisper.space.created";
        };
    }

    private static boolean hasSensitiveFields(WhisperItem item) {
        return item != null && (!item.subject().isBlank() || !item.body().isBlank() || !item.storageUri().isBlank());
    }

    /**
     * Null or blank becomes "~system"; a valid SoftID is normalized, and anything else is kept
     * trimmed as given.
     */
    private static String normalizeActor(String actor) {
        String normalized = actor == null ? "" : actor.trim();
        if (normalized.isBlank()) {
            return "~system";
        }
        return SoftId.isValid(normalized) ? SoftId.parse(normalized).normalized() : normalized;
    }

    /**
     * Any role counts as membership; the member is parsed as a SoftID before comparing.
     */
    private void requireMember(String spaceId, String member) {
        String normalizedSpace = WhisperSpace.normalizeId(spaceId);
        String normalizedMember = SoftId.parse(member).normalized();
        boolean allowed = members().stream().anyMatch(row -> row.spaceId().equals(normalizedSpace) && row.member().equals(normalizedMember));
        if (!allowed) {
            throw new WhisperException("SoftID is not a member of Whisper space: " + normalizedMember);
        }
    }

    /**
     * Admin rights come from any row with the OWNER or ADMIN role for this space.
     */
    private boolean isSpaceAdmin(String spaceId, String member) {
        String normalizedSpace = WhisperSpace.normalizeId(spaceId);
        String normalizedMember = SoftId.parse(member).normalized();
        return members().stream().anyMatch(row -> row.spaceId().equals(normalizedSpace)
                && row.member().equals(normalizedMember)
                && (row.role() == WhisperSpaceRole.OWNER || row.role() == WhisperSpaceRole.ADMIN));
    }

    /**
     * Attempts are copied from the latest record for this endpoint, or 0 if there is none; the
     * receipt TPS stays empty and the error text is fixed.
     */
    private WhisperSyncRecord recordConflict(
            WhisperItem item,
            String endpoint,
            String remoteProofSha256,
            WhisperSyncConflictPolicy policy,
            String actor,
            String tps
    ) {
        OffsetDateTime now = OffsetDateTime.now();
        WhisperSyncRecord previous = latestSync(item.id(), endpoint).orElse(null);
        WhisperSyncRecord record = new WhisperSyncRecord(
                WhisperSyncRecord.newId(),
                item.id(),
                endpoint,
                WhisperSyncStatus.CONFLICT,
                policy == null ? WhisperSyncConflictPolicy.LOCAL_WINS : policy,
                previous == null ? 0 : previous.attempts(),
                item.proofSha256(),
                remoteProofSha256,
                "",
                "remote proof does not match local proof",
                now,
                now,
                MelsarenTps.resolve(tps, now)
        );
        appendSync(record);
        logSync("whisper.sync.conflict", record, normalizeActor(actor), record.conflictPolicy().code());
        return record;
    }

    /**
     * Among all records for this item and endpoint, both trimmed, the newest by createdAt wins and
     * the larger id breaks ties, the same rule latestSyncRecords applies.
     */
    private Optional<WhisperSyncRecord> latestSync(String itemId, String endpoint) {
        String normalizedItem = itemId == null ? "" : itemId.trim();
        String normalizedEndpoint = endpoint == null ? "" : endpoint.trim();
        return syncRecords().stream()
                .filter(record -> record.itemId().equals(normalizedItem) && record.endpoint().equals(normalizedEndpoint))
                .max(Comparator.comparing(WhisperSyncRecord::createdAt).thenComparing(WhisperSyncRecord::id));
    }

    // Keeps the newest record per key; equal timestamps are decided by the larger id.
    private List<WhisperSyncRecord> latestSyncRecords() {
        Map<String, WhisperSyncRecord> latest = new LinkedHashMap<>();
        for (WhisperSyncRecord record : syncRecords()) {
            WhisperSyncRecord previous = latest.get(record.key());
            if (previous == null
                    || record.createdAt().isAfter(previous.createdAt())
                    || (record.createdAt().isEqual(previous.createdAt()) && record.id().compareTo(previous.id()) > 0)) {
                latest.put(record.key(), record);
            }
        }
        return latest.values().stream().toList();
    }

    /**
     * Uses the same newest-wins rule keyed by item id, so re-indexing replaces what search sees
     * while older lines stay in the ledger.
     */
    private List<WhisperSearchRecord> latestSearchRecords() {
        Map<String, WhisperSearchRecord> latest = new LinkedHashMap<>();
        for (WhisperSearchRecord record : searchRecords()) {
            WhisperSearchRecord previous = latest.get(record.itemId());
            if (previous == null
                    || record.indexedAt().isAfter(previous.indexedAt())
                    || (record.indexedAt().isEqual(previous.indexedAt()) && record.id().compareTo(previous.id()) > 0)) {
                latest.put(record.itemId(), record);
            }
        }
        return latest.values().stream().toList();
    }

    /**
     * Refuses zero-size, blocked or non-storage items; the search line is written before its log
     * event.
     */
    private WhisperSearchRecord indexAttachment(WhisperItem item, String preview, String actor, String tps) {
        if (!isStorageItem(item)) {
            throw new WhisperException("Whisper attachment search only indexes Drops and Vault items.");
        }
        WhisperSearchRecord record = indexRecord(item, preview, actor, tps);
        appendSearch(record);
        openLogs.append(OpenLogEvent.create(
                "whisper.search.indexed",
                "one.nextera.whisper",
                "",
                record.indexedTps(),
                normalizeActor(actor),
                "indexed",
                OpenLogEvent.jsonDetails(
                        "searchId", record.id(),
                        "itemId", record.itemId(),
                        "owner", record.owner(),
                        "type", record.type().code(),
                        "storageBytes", Long.toString(record.storageBytes()),
                        "hasPreview", Boolean.toString(!record.preview().isBlank())
                )
        ));
        return record;
    }

    /**
     * A blank subject falls back to the type's title; tokens come from title, URI and trimmed
     * preview, each separated by a newline.
     */
    private WhisperSearchRecord indexRecord(WhisperItem item, String preview, String actor, String tps) {
        OffsetDateTime now = OffsetDateTime.now();
        String title = item.subject().isBlank() ? item.type().title() : item.subject();
        String normalizedPreview = preview == null ? "" : preview.trim();
        return new WhisperSearchRecord(
                WhisperSearchRecord.newId(),
                item.id(),
                storageOwner(item),
                item.type(),
                title,
                item.storageUri(),
                item.storageBytes(),
                normalizedPreview,
                searchTokenString(title + "\n" + item.storageUri() + "\n" + normalizedPreview),
                now,
                MelsarenTps.resolve(tps, now)
        );
    }

    /**
     * Higher score first, then more recently indexed, then item id ascending.
     */
    private static int compareSearch(WhisperSearchRecord left, WhisperSearchRecord right, List<String> queryTerms) {
        int score = Integer.compare(searchScore(right, queryTerms), searchScore(left, queryTerms));
        if (score != 0) {
            return score;
        }
        int indexed = right.indexedAt().compareTo(left.indexedAt());
        if (indexed != 0) {
            return indexed;
        }
        return left.itemId().compareTo(right.itemId());
    }

    private static boolean matchesAllTerms(WhisperSearchRecord record, List<String> queryTerms) {
        List<String> indexed = searchTerms(record.tokens());
        return queryTerms.stream().allMatch(indexed::contains);
    }

    /**
     * For each term: +1 if it is a stored token, +2 if the lowercased title contains it, +1 if the
     * preview contains it. Example: query "report" on title "Q3 Report" with an empty preview
     * scores 1 + 2 = 3.
     */
    private static int searchScore(WhisperSearchRecord record, List<String> queryTerms) {
        if (queryTerms.isEmpty()) {
            return 0;
        }
        List<String> indexed = searchTerms(record.tokens());
        String title = record.title().toLowerCase(Locale.ROOT);
        String preview = record.preview().toLowerCase(Locale.ROOT);
        int score = 0;
        for (String term : queryTerms) {
            if (indexed.contains(term)) {
                score++;
            }
            if (title.contains(term)) {
                score += 2;
            }
            if (preview.contains(term)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Stored as one space-joined string of distinct terms in first-seen order.
     */
    private static String searchTokenString(String text) {
        return String.join(" ", new LinkedHashSet<>(searchTerms(text)));
    }

    /**
     * Lowercases with the root locale and takes runs of 2 to 64 ASCII letters or digits; single
     * characters and other symbols are dropped, and longer runs are cut into pieces of up to 64.
     * Example: "Q3-Report.PDF" gives q3, report, pdf, each kept once.
     */
    private static List<String> searchTerms(String text) {
        String source = text == null ? "" : text.toLowerCase(Locale.ROOT);
        Matcher matcher = Pattern.compile("[a-z0-9]{2,64}").matcher(source);
        LinkedHashSet<String> terms = new LinkedHashSet<>();
        while (matcher.find()) {
            terms.add(matcher.group());
        }
        return terms.stream().toList();
    }

    // Doubles from 30 seconds per attempt, stopping growth after the sixth attempt.
    private static long retryDelaySeconds(int attempts) {
        // Attempts below 1 are treated as 1: 1 gives 30 seconds, 2 gives 60, 5 gives 480, and 6 or
        // more give 960.
        int bounded = Math.min(Math.max(1, attempts), 6);
        return 30L << (bounded - 1);
    }

    /**
     * A limit of 0 means unlimited. Example: with limit 1000 and 900 used, adding 100 reaches
     * exactly 1000 and passes, while adding 150 gives 1050 and throws.
     */
    private void requireStorageQuota(String owner, long addedBytes) {
        if (owner == null || owner.isBlank() || addedBytes <= 0L) {
            return;
        }
        WhisperStorageQuota quota = storageQuota(owner);
        if (quota.limitBytes() > 0L && quota.usedBytes() + addedBytes > quota.limitBytes()) {
            throw new WhisperException("Whisper storage quota exceeded for " + quota.owner()
                    + ": used=" + quota.usedBytes()
                    + " added=" + addedBytes
                    + " limit=" + quota.limitBytes());
        }
    }

    /**
     * Normalizes the owner the same way storageQuota does before comparing it with each item's
     * storage owner.
     */
    private List<WhisperItem> storageItemsFor(String owner) {
        String normalizedOwner = WhisperStorageQuota.normalizeOwner(owner);
        return items().stream()
                .filter(WhisperStore::isStorageItem)
                .filter(item -> storageOwner(item).equals(normalizedOwner))
                .toList();
    }

    /**
     * Only Drops and Vault items with a positive size that were not blocked count toward quota and
     * search.
     */
    private static boolean isStorageItem(WhisperItem item) {
        return item != null
                && item.storageBytes() > 0L
                && item.status() != WhisperDeliveryStatus.BLOCKED
                && (item.type() == WhisperItemType.DROP || item.type() == WhisperItemType.VAULT_ITEM);
    }

    private static String storageOwner(WhisperItem item) {
        return storageOwner(item.type(), item.from(), item.to(), item.space());
    }

    /**
     * Vault items are charged to their sender. A drop in any space other than "vault" is charged
     * to the space id, otherwise to its recipient. Other types have an empty owner, which
     * requireStorageQuota skips.
     */
    private static String storageOwner(WhisperItemType type, String from, String to, String space) {
        if (type == WhisperItemType.VAULT_ITEM) {
            return from == null ? "" : from;
        }
        if (type == WhisperItemType.DROP) {
            String normalizedSpace = space == null ? "" : space.trim();
            if (!normalizedSpace.isBlank() && !"vault".equals(normalizedSpace)) {
                return normalizedSpace;
            }
            return to == null ? "" : to;
        }
        return "";
    }

    /**
     * Counts encoded bytes, not characters, so non-ASCII names weigh more.
     */
    private static long estimateStorageBytes(String name, String storageUri) {
        String normalizedName = name == null ? "" : name;
        String normalizedUri = storageUri == null ? "" : storageUri;
        return normalizedName.getBytes(StandardCharsets.UTF_8).length
                + normalizedUri.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * SHA-256 of the four values joined with newlines, returned as 64 lowercase hex characters.
     */
    private static String proof(String from, String to, String subject, String body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = (from + "\n" + to + "\n" + subject + "\n" + body).getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new WhisperException("SHA-256 is unavailable.", e);
        }
    }

    /**
     * A SoftID error while signing also falls back to "{}" rather than failing the write.
     */
    private String signatureJson(String signer, String payload, String actor, String tps) {
        try {
            if (!keyStore.hasPrivateKey(signer, SoftIdKind.USER)) {
                return "{}";
            }
            return keyStore.sign(signer, SoftIdKind.USER, payload, actor, tps).toJson();
        } catch (SoftIdException e) {
            return "{}";
        }
    }

    /**
     * Must pass the same fields in the same order as the calls in keep and create, or stored items
     * will not verify.
     */
    private static String signedPayload(WhisperItem item) {
        return signedPayload(
                item.type(),
                item.from(),
                item.to(),
                item.subject(),
                item.body(),
                item.storageUri(),
                item.storageBytes(),
                item.space(),
                item.status(),
                item.shouldNotify(),
                item.proofSha256(),
                item.createdTps()
        );
    }

    /**
     * A version tag comes first, then each field on its own line; nulls become empty and the size
     * is clamped at zero, matching the values stored on the item.
     */
    private static String signedPayload(
            WhisperItemType type,
            String from,
            String to,
            String subject,
            String body,
            String storageUri,
            long storageBytes,
            String space,
            WhisperDeliveryStatus status,
            boolean shouldNotify,
            String proofSha256,
            String createdTps
    ) {
        return String.join("\n",
                "whisper.item.v1",
                type == null ? "" : type.code(),
                from == null ? "" : from,
                to == null ? "" : to,
                subject == null ? "" : subject,
                body == null ? "" : body,
                storageUri == null ? "" : storageUri,
                Long.toString(Math.max(0L, storageBytes)),
                space == null ? "" : space,
                status == null ? "" : status.code(),
                Boolean.toString(shouldNotify),
                proofSha256 == null ? "" : proofSha256,
                createdTps == null ? "" : createdTps
        );
    }
}
