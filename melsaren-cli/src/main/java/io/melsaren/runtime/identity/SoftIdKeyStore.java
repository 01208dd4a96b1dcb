/*
 * Manages local Ed25519 signing keys for SoftIDs. It also keeps the append-only JSON Lines ledgers
 * that record identity selection, single-token recovery and guardian-approved recovery, all under
 * one store directory. Key pairs are written as Base64 files under softid/keys, and their
 * public-key SHA-256 is registered with SoftIdRegistry. An identity counts as signing-ready when
 * that registered hash still matches the public key on disk and a private key file exists. Ledgers
 * are only appended to, and readers replay the whole file, so the newest matching line decides the
 * current state. Both recovery paths check a token hash (and, for guardians, an approval count)
 * and then call bind to issue fresh keys.
 */
package io.melsaren.runtime.identity;

import io.melsaren.runtime.developer.DeveloperModeManager;
import io.melsaren.runtime.developer.DeveloperModeState;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Holds only paths and helpers derived from the store directory. Ledger state is reread from disk
 * on each call, so separate instances over the same store see each other's appends.
 */
public final class SoftIdKeyStore {
  /**
   * Absolute, normalized store root. The key directory, the ledgers, the registry, the event log
   * and each DeveloperModeManager are all built from it.
   */
  private final Path store;
  /**
   * Directory holding one public and one private key file per SoftID and kind, named by fileStem.
   */
  private final Path keysRoot;
  /**
   * Append-only ledger of issued, used and revoked single-token recovery records, one JSON object
   * per line.
   */
  private final Path recoveryLedger;
  /**
   * Append-only ledger shared by guardian add/remove events and by guardian recovery requests,
   * approvals, revocations and uses.
   */
  private final Path guardianLedger;
  /**
   * Append-only ledger of identity selections; the last parseable line is the selected identity.
   */
  private final Path identityLedger;
  /**
   * Registry of SoftID records; it holds the expected public-key hash that localSigningReady
   * compares against the key files.
   */
  private final SoftIdRegistry registry;
  /**
   * Event log at openlogs.jsonl in the store root. Each event is appended after the matching
   * ledger or key write.
   */
  private final OpenLogWriter openLogs;

  private SoftIdKeyStore(Path store) {
    // Normalizing once here keeps every derived path, and the store passed to
    // DeveloperModeManager, consistent whatever relative form the caller used.
    this.store = store.toAbsolutePath().normalize();
    this.keysRoot = this.store.resolve("softid/keys");
    this.recoveryLedger = this.store.resolve("softid/recovery.jsonl");
    this.guardianLedger = this.store.resolve("softid/guardians.jsonl");
    this.identityLedger = this.store.resolve("softid/current-identity.jsonl");
    this.registry = SoftIdRegistry.at(this.store);
    this.openLogs = OpenLogWriter.to(this.store.resolve("openlogs.jsonl"));
  }

  public static SoftIdKeyStore at(Path store) {
    return new SoftIdKeyStore(store);
  }

  public Path recoveryLedger() {
    return recoveryLedger;
  }

  public Path guardianLedger() {
    return guardianLedger;
  }

  public Path identityLedger() {
    return identityLedger;
  }

  /**
   * Generates a brand-new Ed25519 key pair for the SoftID and kind, overwriting any key files
   * already at that stem. It then registers the new public-key hash and logs the binding. Used for
   * a first binding and by both recovery paths to replace lost keys; a null kind means USER.
   */
  public SoftIdKeyBinding bind(
      String softId,
      SoftIdKind kind,
      String label,
      String deviceId,
      boolean trusted,
      String actor,
      String tps) {
    try {
      OffsetDateTime now = OffsetDateTime.now();
      // The normalized form is used for the key paths, the registry entry, the binding and the
      // log, so callers may pass any form that SoftId.parse accepts.
      String normalized = SoftId.parse(softId).normalized();
      SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
      KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
      KeyPair keyPair = generator.generateKeyPair();
      byte[] publicEncoded = keyPair.getPublic().getEncoded();
      byte[] privateEncoded = keyPair.getPrivate().getEncoded();
      // The hash is taken over the DER-encoded public key bytes, not the Base64 text written to
      // disk. publicKeySha256 and sign hash the same bytes after decoding the file.
      String keySha = sha256(publicEncoded);
      Path publicPath = publicKeyPath(normalized, normalizedKind);
      Path privatePath = privateKeyPath(normalized, normalizedKind);
      // The public key is written first and the private key second. With TRUNCATE_EXISTING in
      // writeKey, rebinding the same SoftID and kind replaces the previous pair in place.
      writeKey(publicPath, publicEncoded, false);
      writeKey(privatePath, privateEncoded, true);
      // Resolved once and reused for the registry entry and the binding, so both carry the same
      // TPS value.
      String resolvedTps = MelsarenTps.resolve(tps, now);
      // Registration happens only after both key files are written, so the registered hash refers
      // to keys already on disk.
      registry.register(normalized, normalizedKind, label, keySha, trusted, actor, resolvedTps);
      SoftIdKeyBinding binding =
          new SoftIdKeyBinding(
              normalized,
              normalizedKind,
              deviceId,
              keySha,
              java.util.Base64.getEncoder().encodeToString(publicEncoded),
              publicPath,
              privatePath,
              now,
              resolvedTps);
      openLogs.append(
          OpenLogEvent.create(
              "softid.device.bound",
              "",
              "",
              binding.createdTps(),
              normalizeActor(actor),
              "bound",
              OpenLogEvent.jsonDetails(
                  "softId",
                  binding.softId(),
                  "kind",
                  binding.kind().code(),
                  "deviceId",
                  binding.deviceId(),
                  "publicKeySha256",
                  binding.publicKeySha256())));
      return binding;
    } catch (GeneralSecurityException e) {
      throw new SoftIdException("Could not generate SoftID key pair: " + e.getMessage(), e);
    }
  }

  public boolean hasPrivateKey(String softId, SoftIdKind kind) {
    return Files.isRegularFile(privateKeyPath(SoftId.parse(softId).normalized(), kind));
  }

  /**
   * Signs the exact UTF-8 bytes of a non-blank payload with the stored private key. The returned
   * record carries hashes of the payload and of the public key, which verify checks before the
   * signature itself.
   */
  public SoftIdSignature sign(
      String softId, SoftIdKind kind, String payload, String actor, String tps) {
    try {
      String normalized = SoftId.parse(softId).normalized();
      SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
      byte[] payloadBytes = payloadBytes(payload);
      // The public key is read only for its hash, yet a missing public file still makes signing
      // fail even when the private key exists.
      byte[] publicBytes = readKey(publicKeyPath(normalized, normalizedKind), "public");
      PrivateKey privateKey =
          privateKey(readKey(privateKeyPath(normalized, normalizedKind), "private"));
      Signature signature = Signature.getInstance("Ed25519");
      signature.initSign(privateKey);
      signature.update(payloadBytes);
      // The timestamp and TPS value are taken after signing setup and are not covered by the
      // signature.
      OffsetDateTime now = OffsetDateTime.now();
      SoftIdSignature signed =
          new SoftIdSignature(
              normalized,
              normalizedKind,
              "Ed25519",
              sha256(publicBytes),
              sha256(payloadBytes),
              java.util.Base64.getEncoder().encodeToString(signature.sign()),
              now,
              MelsarenTps.resolve(tps, now));
      openLogs.append(
          OpenLogEvent.create(
              "softid.signature.created",
              "",
              "",
              signed.createdTps(),
              normalizeActor(actor),
              "signed",
              OpenLogEvent.jsonDetails(
                  "softId",
                  signed.softId(),
                  "kind",
                  signed.kind().code(),
                  "payloadSha256",
                  signed.payloadSha256(),
                  "publicKeySha256",
                  signed.publicKeySha256())));
      return signed;
    } catch (GeneralSecurityException e) {
      throw new SoftIdException("Could not sign SoftID payload: " + e.getMessage(), e);
    }
  }

  /**
   * Returns false rather than throwing when the payload hash, the on-disk public key hash or the
   * Ed25519 check does not match. The key is looked up by the softId and kind stored inside the
   * signature record.
   */
  public boolean verify(SoftIdSignature signature, String payload) {
    try {
      byte[] payloadBytes = payloadBytes(payload);
      // Cheap hash comparison first: a different payload is rejected without touching the key
      // files or the Ed25519 provider.
      if (!sha256(payloadBytes).equals(signature.payloadSha256())) {
        return false;
      }
      byte[] publicBytes =
          readKey(publicKeyPath(signature.softId(), signature.kind()), "public");
      // Rejects signatures made with an earlier key for this SoftID. bind overwrites the key
      // files, so the current key hashes differently from the one recorded at signing time.
      if (!sha256(publicBytes).equals(signature.publicKeySha256())) {
        return false;
      }
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(publicKey(publicBytes));
      verifier.update(payloadBytes);
      // A malformed Base64 signature raises IllegalArgumentException, which the catch below turns
      // into false.
      return verifier.verify(Base64.getDecoder().decode(signature.signatureBase64()));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * Kind is passed through unchanged, and fileStem treats null as USER. The result is the
   * 64-character lowercase hex SHA-256 of the decoded public key bytes; a missing or unreadable
   * file throws SoftIdException.
   */
  public String publicKeySha256(String softId, SoftIdKind kind) {
    return sha256(readKey(publicKeyPath(SoftId.parse(softId).normalized(), kind), "public"));
  }

  public String publicKeyBase64(String softId, SoftIdKind kind) {
    String normalized = SoftId.parse(softId).normalized();
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    return java.util.Base64.getEncoder()
        .encodeToString(readKey(publicKeyPath(normalized, normalizedKind), "public"));
  }

  /**
   * Builds the card from the registry record plus a live signing-readiness check against the key
   * files. An unknown SoftID and kind throws rather than returning nothing.
   */
  public SoftIdProfileCard profileCard(String softId, SoftIdKind kind) {
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord record =
        registry
            .find(softId, normalizedKind)
            .orElseThrow(
                () ->
                    new SoftIdException(
                        "SoftID is not registered: " + softId + " " + normalizedKind.code()));
    return SoftIdProfileCard.from(record, localSigningReady(record));
  }

  /**
   * Lists only identities this machine can sign for right now: active in the registry and with
   * matching key files. The filter checks the card's active flag as well as its readiness flag.
   */
  public java.util.List<SoftIdProfileCard> localIdentities() {
    return registry.list().stream()
        .map(record -> SoftIdProfileCard.from(record, localSigningReady(record)))
        .filter(card -> card.active() && card.localSigningReady())
        .toList();
  }

  /**
   * Validates through profileCard, then appends a new selection to the identity ledger and logs
   * it. Earlier selections stay in the ledger, and currentIdentity uses the newest. Revoked or not
   * signing-ready identities throw before anything is written.
   */
  public SoftIdLocalIdentity switchIdentity(String softId, SoftIdKind kind, String actor, String tps) {
    SoftIdProfileCard card = profileCard(softId, kind);
    if (!card.active()) {
      throw new SoftIdException(
          "SoftID is revoked and cannot be selected: " + card.softId() + " " + card.kind().code());
    }
    if (!card.localSigningReady()) {
      throw new SoftIdException(
          "SoftID is not local signing-ready and cannot be selected: "
              + card.softId()
              + " "
              + card.kind().code());
    }
    OffsetDateTime now = OffsetDateTime.now();
    SoftIdLocalIdentity identity =
        new SoftIdLocalIdentity(
            SoftIdLocalIdentity.newId(),
            card.softId(),
            card.kind(),
            card.label(),
            card.keySha256(),
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    // The ledger append comes before logging, so a failed write leaves neither the selection nor
    // the log event behind.
    appendIdentity(identity);
    logIdentity(identity);
    return identity;
  }

  /**
   * Returns the newest selection only if it is still usable. The identity is revalidated on every
   * call, so revoking it or losing its keys makes this empty without any new ledger entry.
   */
  public Optional<SoftIdLocalIdentity> currentIdentity() {
    Optional<SoftIdLocalIdentity> selected = latestIdentitySelection();
    if (selected.isEmpty()) {
      return Optional.empty();
    }
    SoftIdLocalIdentity identity = selected.get();
    try {
      SoftIdProfileCard card = profileCard(identity.softId(), identity.kind());
      if (!card.active() || !card.localSigningReady()) {
        return Optional.empty();
      }
      // Label, key hash and ids come from the current card, while selection id, actor and times
      // stay as recorded. A key rebinding after the selection therefore shows the new key hash
      // here.
      return Optional.of(
          new SoftIdLocalIdentity(
              identity.selectionId(),
              card.softId(),
              card.kind(),
              card.label(),
              card.keySha256(),
              identity.actor(),
              identity.selectedAt(),
              identity.selectedTps()));
    } catch (SoftIdException e) {
      // An identity no longer in the registry makes profileCard throw, which is treated as having
      // no current identity.
      return Optional.empty();
    }
  }

  /**
   * Returns all selections in ledger order, oldest first. A missing ledger gives an empty list,
   * and lines for which fromJson returns null are skipped.
   */
  public java.util.List<SoftIdLocalIdentity> identitySelections() {
    java.util.List<SoftIdLocalIdentity> records = new java.util.ArrayList<>();
    if (!Files.isRegularFile(identityLedger)) {
      return records;
    }
    try {
      for (String line : Files.readAllLines(identityLedger, StandardCharsets.UTF_8)) {
        SoftIdLocalIdentity record = SoftIdLocalIdentity.fromJson(line);
        if (record != null) {
          records.add(record);
        }
      }
      return records;
    } catch (IOException e) {
      throw new SoftIdException(
          "Could not read SoftID local identity ledger " + identityLedger + ": " + e.getMessage(), e);
    }
  }

  /**
   * Selecting the DEVELOPER identity comes first and throws if that identity cannot be selected,
   * so developer mode is not enabled for an unusable identity. The identity's normalized id is
   * passed as both subject and actor. If enable then throws, the selection has already been
   * appended and stays current.
   */
  public DeveloperModeState enableDeveloperMode(
      String softId, Duration ttl, String appId, boolean webViewDebugging, String actor, String tps) {
    SoftIdLocalIdentity identity = switchIdentity(softId, SoftIdKind.DEVELOPER, actor, tps);
    DeveloperModeState state =
        DeveloperModeManager.at(store)
            .enable(identity.softId(), ttl, appId, webViewDebugging, identity.softId(), tps);
    logDeveloperMode("softid.developer.mode.enabled", identity, state, "enabled");
    return state;
  }

  /**
   * Works with or without a selected developer identity. The actor is the current DEVELOPER
   * identity's id when there is one; otherwise it is the normalized caller actor, which becomes
   * "~system" when blank.
   */
  public DeveloperModeState disableDeveloperMode(String actor, String tps) {
    SoftIdLocalIdentity identity =
        currentIdentity()
            .filter(selected -> selected.kind() == SoftIdKind.DEVELOPER)
            .orElse(null);
    String resolvedActor = identity == null ? normalizeActor(actor) : identity.softId();
    DeveloperModeState state = DeveloperModeManager.at(store).disable(resolvedActor, tps);
    logDeveloperMode("softid.developer.mode.disabled", identity, state, "disabled");
    return state;
  }

  public DeveloperModeState developerModeStatus() {
    return DeveloperModeManager.at(store).status();
  }

  /**
   * Issues a one-time recovery token for a registered identity that can still sign locally. Only
   * the token's SHA-256 is stored in the ledger; the plain token is returned once in the kit.
   */
  public SoftIdRecoveryKit issueRecovery(String softId, SoftIdKind kind, String actor, String tps) {
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord record =
        registry
            .find(softId, normalizedKind)
            .orElseThrow(
                () ->
                    new SoftIdException(
                        "SoftID is not registered: " + softId + " " + normalizedKind.code()));
    // localSigningReady also requires the record to be active, so revoked identities fail here
    // too.
    if (!localSigningReady(record)) {
      throw new SoftIdException(
          "SoftID recovery requires a local signing-ready identity: "
              + record.softId()
              + " "
              + record.kind().code());
    }
    OffsetDateTime now = OffsetDateTime.now();
    // 24 random bytes give a 32-character unpadded URL-safe Base64 token (24 × 4 / 3 = 32), the
    // shortest length normalizeRecoveryToken accepts.
    String token = recoveryToken();
    SoftIdRecoveryRecord recovery =
        new SoftIdRecoveryRecord(
            SoftIdRecoveryRecord.newId(),
            record.softId(),
            record.kind(),
            sha256(token.getBytes(StandardCharsets.UTF_8)),
            "issued",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendRecovery(recovery);
    logRecovery("softid.recovery.issued", recovery, "issued");
    return new SoftIdRecoveryKit(recovery, token);
  }

  /**
   * Replaces the keys of an active identity after checking a recovery token. Unlike issueRecovery,
   * this does not require local signing readiness. The token format is checked before any lookup,
   * so a malformed token fails without reading the registry or the ledger.
   */
  public SoftIdKeyBinding recover(
      String softId,
      SoftIdKind kind,
      String token,
      String label,
      String deviceId,
      String actor,
      String tps) {
    String normalizedToken = normalizeRecoveryToken(token);
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord record =
        registry
            .find(softId, normalizedKind)
            .orElseThrow(
                () ->
                    new SoftIdException(
                        "SoftID is not registered: " + softId + " " + normalizedKind.code()));
    if (!record.active()) {
      throw new SoftIdException(
          "SoftID is revoked and cannot be recovered: "
              + record.softId()
              + " "
              + record.kind().code());
    }
    // Hash of the trimmed token; it has to equal the hash stored when the token was issued.
    String tokenSha256 = sha256(normalizedToken.getBytes(StandardCharsets.UTF_8));
    // The newest ledger entry for this SoftID, kind and token hash is returned. When a later used
    // or revoked entry exists for the same token, that later entry is the one checked below.
    SoftIdRecoveryRecord recovery =
        latestRecovery(record.softId(), record.kind(), tokenSha256)
            .orElseThrow(() -> new SoftIdException("Invalid or expired SoftID recovery token."));
    // Unknown tokens and tokens whose newest entry fails issued() give the same message.
    if (!recovery.issued()) {
      throw new SoftIdException("Invalid or expired SoftID recovery token.");
    }
    // Keys are rebound before the token is marked used, with trusted set to true. If bind throws,
    // no used entry is written and the token's newest entry stays as it was.
    SoftIdKeyBinding binding =
        bind(record.softId(), record.kind(), label, deviceId, true, actor, tps);
    OffsetDateTime now = OffsetDateTime.now();
    // The used entry keeps the original recovery id and token hash, so both latestRecovery lookups
    // find it as the newest entry for this token.
    SoftIdRecoveryRecord used =
        new SoftIdRecoveryRecord(
            recovery.recoveryId(),
            recovery.softId(),
            recovery.kind(),
            recovery.tokenSha256(),
            "used",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendRecovery(used);
    logRecovery("softid.recovery.used", used, "used");
    return binding;
  }

  /**
   * Revokes a token by its trimmed recovery id. The newest entry for the id must pass issued();
   * otherwise the error names the action it last recorded.
   */
  public SoftIdRecoveryRecord revokeRecovery(String recoveryId, String actor, String tps) {
    SoftIdRecoveryRecord recovery =
        latestRecovery(recoveryId)
            .orElseThrow(() -> new SoftIdException("Unknown SoftID recovery id: " + recoveryId));
    if (!recovery.issued()) {
      throw new SoftIdException("SoftID recovery token is already " + recovery.action() + ".");
    }
    OffsetDateTime now = OffsetDateTime.now();
    SoftIdRecoveryRecord revoked =
        new SoftIdRecoveryRecord(
            recovery.recoveryId(),
            recovery.softId(),
            recovery.kind(),
            recovery.tokenSha256(),
            "revoked",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendRecovery(revoked);
    logRecovery("softid.recovery.revoked", revoked, "revoked");
    return revoked;
  }

  /**
   * Same replay reader as identitySelections: oldest first, unparseable lines skipped, empty when
   * the ledger does not exist.
   */
  public java.util.List<SoftIdRecoveryRecord> recoveryRecords() {
    java.util.List<SoftIdRecoveryRecord> records = new java.util.ArrayList<>();
    if (!Files.isRegularFile(recoveryLedger)) {
      return records;
    }
    try {
      for (String line : Files.readAllLines(recoveryLedger, StandardCharsets.UTF_8)) {
        SoftIdRecoveryRecord record = SoftIdRecoveryRecord.fromJson(line);
        if (record != null) {
          records.add(record);
        }
      }
      return records;
    } catch (IOException e) {
      throw new SoftIdException(
          "Could not read SoftID recovery ledger " + recoveryLedger + ": " + e.getMessage(), e);
    }
  }

  /**
   * Appends a guardian_added event for an active owner. The threshold is stored as given, with no
   * check here; guardianThreshold later raises values below 1 to 1. Adding a guardian that is
   * already active appends another event, and its threshold becomes the current one.
   */
  public SoftIdGuardianRecord addGuardian(
      String softId, SoftIdKind kind, String guardianSoftId, int threshold, String actor, String tps) {
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord record =
        registry
            .find(softId, normalizedKind)
            .orElseThrow(
                () ->
                    new SoftIdException(
                        "SoftID is not registered: " + softId + " " + normalizedKind.code()));
    if (!record.active()) {
      throw new SoftIdException(
          "SoftID is revoked and cannot add guardians: "
              + record.softId()
              + " "
              + record.kind().code());
    }
    // The guardian id is normalized before it is compared with the owner's registry id.
    String guardian = SoftId.parse(guardianSoftId).normalized();
    if (guardian.equals(record.softId())) {
      throw new SoftIdException("SoftID guardian cannot be the same anchor as the owner.");
    }
    OffsetDateTime now = OffsetDateTime.now();
    // Membership events carry an empty recovery id and token hash; those fields are only filled on
    // recovery events.
    SoftIdGuardianRecord guardianRecord =
        new SoftIdGuardianRecord(
            SoftIdGuardianRecord.newEventId(),
            "",
            record.softId(),
            record.kind(),
            guardian,
            "",
            threshold,
            "guardian_added",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendGuardian(guardianRecord);
    logGuardian("softid.guardian.added", guardianRecord, "added");
    return guardianRecord;
  }

  /**
   * Appends guardian_removed for a currently active guardian, without checking that the owner is
   * still active. The current threshold is carried forward because guardianThreshold reads it from
   * the newest add or remove event; any other value here would change the threshold.
   */
  public SoftIdGuardianRecord removeGuardian(
      String softId, SoftIdKind kind, String guardianSoftId, String actor, String tps) {
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord record =
        registry
            .find(softId, normalizedKind)
            .orElseThrow(
                () ->
                    new SoftIdException(
                        "SoftID is not registered: " + softId + " " + normalizedKind.code()));
    String guardian = SoftId.parse(guardianSoftId).normalized();
    if (!activeGuardianIds(record.softId(), record.kind()).contains(guardian)) {
      throw new SoftIdException("SoftID guardian is not active: " + guardian);
    }
    OffsetDateTime now = OffsetDateTime.now();
    SoftIdGuardianRecord guardianRecord =
        new SoftIdGuardianRecord(
            SoftIdGuardianRecord.newEventId(),
            "",
            record.softId(),
            record.kind(),
            guardian,
            "",
            guardianThreshold(record.softId(), record.kind()),
            "guardian_removed",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendGuardian(guardianRecord);
    logGuardian("softid.guardian.removed", guardianRecord, "removed");
    return guardianRecord;
  }

  /**
   * Replays add and remove events for the owner in ledger order, keeping the newest event per
   * guardian, and returns those whose newest event is an add. Example: add A, add B, remove A
   * leaves A mapped to its removal and B to its addition, so only B is returned. LinkedHashMap
   * keeps each guardian at the position of its first event.
   */
  public java.util.List<SoftIdGuardianRecord> activeGuardians(String softId, SoftIdKind kind) {
    String normalized = SoftId.parse(softId).normalized();
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    Map<String, SoftIdGuardianRecord> latest = new LinkedHashMap<>();
    for (SoftIdGuardianRecord record : guardianRecords()) {
      // Approvals and other recovery events fail the action check and are skipped, as are events
      // for other owners or kinds and events without a guardian id.
      if (!(record.action().equals("guardian_added") || record.action().equals("guardian_removed"))
          || !record.softId().equals(normalized)
          || record.kind() != normalizedKind
          || record.guardianSoftId().isBlank()) {
        continue;
      }
      latest.put(record.guardianSoftId(), record);
    }
    return latest.values().stream().filter(record -> record.action().equals("guardian_added")).toList();
  }

  /**
   * Opens a guardian recovery for an active owner with at least one active guardian and returns
   * the plain token once; the ledger stores only its hash. The number of approvals needed is fixed
   * in the request when it is created.
   */
  public SoftIdGuardianRecoveryKit requestGuardianRecovery(
      String softId, SoftIdKind kind, String actor, String tps) {
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    SoftIdRecord record =
        registry
            .find(softId, normalizedKind)
            .orElseThrow(
                () ->
                    new SoftIdException(
                        "SoftID is not registered: " + softId + " " + normalizedKind.code()));
    if (!record.active()) {
      throw new SoftIdException(
          "SoftID is revoked and cannot be recovered: "
              + record.softId()
              + " "
              + record.kind().code());
    }
    java.util.List<SoftIdGuardianRecord> guardians = activeGuardians(record.softId(), record.kind());
    if (guardians.isEmpty()) {
      throw new SoftIdException("SoftID guardian recovery requires at least one active guardian.");
    }
    // Capped at the active guardian count at request time. With a stored threshold of 3 and 2
    // active guardians, the request needs 2 approvals, so it never asks for more approvals than
    // there are guardians then.
    int threshold = Math.min(guardianThreshold(record.softId(), record.kind()), guardians.size());
    OffsetDateTime now = OffsetDateTime.now();
    String token = recoveryToken();
    SoftIdGuardianRecord request =
        new SoftIdGuardianRecord(
            SoftIdGuardianRecord.newEventId(),
            SoftIdGuardianRecord.newRecoveryId(),
            record.softId(),
            record.kind(),
            "",
            sha256(token.getBytes(StandardCharsets.UTF_8)),
            threshold,
            "recovery_requested",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendGuardian(request);
    logGuardian("softid.guardian.recovery.requested", request, "requested");
    return new SoftIdGuardianRecoveryKit(request, token);
  }

  /**
   * Records one guardian's approval of an open request. The guardian must be active for the owner
   * at approval time and must not already have a counted approval for this request and token hash.
   */
  public SoftIdGuardianRecord approveGuardianRecovery(
      String recoveryId, String guardianSoftId, String actor, String tps) {
    SoftIdGuardianRecord request =
        guardianRecoveryRequest(recoveryId)
            .orElseThrow(() -> new SoftIdException("Unknown SoftID guardian recovery id: " + recoveryId));
    // Checked before the guardian checks, so a closed recovery fails with its closing action named
    // in the message.
    assertGuardianRecoveryOpen(request);
    String guardian = SoftId.parse(guardianSoftId).normalized();
    if (!activeGuardianIds(request.softId(), request.kind()).contains(guardian)) {
      throw new SoftIdException("SoftID guardian is not active for this recovery: " + guardian);
    }
    // Uses the same counting rule as recoverWithGuardian. An approval by a guardian who has since
    // been removed neither counts nor blocks a new approval.
    if (guardianApprovals(request.recoveryId(), request.tokenSha256()).contains(guardian)) {
      throw new SoftIdException("SoftID guardian already approved this recovery: " + guardian);
    }
    OffsetDateTime now = OffsetDateTime.now();
    // The approval copies the request's token hash and threshold; guardianApprovals matches on
    // both the recovery id and this hash.
    SoftIdGuardianRecord approved =
        new SoftIdGuardianRecord(
            SoftIdGuardianRecord.newEventId(),
            request.recoveryId(),
            request.softId(),
            request.kind(),
            guardian,
            request.tokenSha256(),
            request.threshold(),
            "recovery_approved",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendGuardian(approved);
    logGuardian("softid.guardian.recovery.approved", approved, "approved");
    return approved;
  }

  /**
   * Appends recovery_revoked as the newest event for the recovery id. assertGuardianRecoveryOpen
   * reads that newest event on later approvals, revocations and recoveries.
   */
  public SoftIdGuardianRecord revokeGuardianRecovery(String recoveryId, String actor, String tps) {
    SoftIdGuardianRecord request =
        guardianRecoveryRequest(recoveryId)
            .orElseThrow(() -> new SoftIdException("Unknown SoftID guardian recovery id: " + recoveryId));
    assertGuardianRecoveryOpen(request);
    OffsetDateTime now = OffsetDateTime.now();
    SoftIdGuardianRecord revoked =
        new SoftIdGuardianRecord(
            SoftIdGuardianRecord.newEventId(),
            request.recoveryId(),
            request.softId(),
            request.kind(),
            "",
            request.tokenSha256(),
            request.threshold(),
            "recovery_revoked",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendGuardian(revoked);
    logGuardian("softid.guardian.recovery.revoked", revoked, "revoked");
    return revoked;
  }

  /**
   * Completes a guardian recovery. The request must be open, the trimmed token must hash to the
   * request's stored hash, and enough active-guardian approvals must exist before new keys are
   * bound. Approvals are recounted here, so removing a guardian after it approved can drop the
   * count below the threshold.
   */
  public SoftIdKeyBinding recoverWithGuardian(
      String recoveryId,
      String token,
      String label,
      String deviceId,
      String actor,
      String tps) {
    String normalizedToken = normalizeRecoveryToken(token);
    SoftIdGuardianRecord request =
        guardianRecoveryRequest(recoveryId)
            .orElseThrow(() -> new SoftIdException("Unknown SoftID guardian recovery id: " + recoveryId));
    assertGuardianRecoveryOpen(request);
    String tokenSha256 = sha256(normalizedToken.getBytes(StandardCharsets.UTF_8));
    if (!request.tokenSha256().equals(tokenSha256)) {
      throw new SoftIdException("Invalid or expired SoftID guardian recovery token.");
    }
    Set<String> approvals = guardianApprovals(request.recoveryId(), request.tokenSha256());
    // The threshold is the value fixed in the request, not the current guardianThreshold. A
    // request created needing 2 still needs 2 even after more guardians are added.
    if (approvals.size() < request.threshold()) {
      throw new SoftIdException(
          "SoftID guardian recovery needs "
              + request.threshold()
              + " approval(s); found "
              + approvals.size()
              + ".");
    }
    // As in recover, bind runs before recovery_used is appended, so a failed bind leaves the
    // request open.
    SoftIdKeyBinding binding =
        bind(request.softId(), request.kind(), label, deviceId, true, actor, tps);
    OffsetDateTime now = OffsetDateTime.now();
    SoftIdGuardianRecord used =
        new SoftIdGuardianRecord(
            SoftIdGuardianRecord.newEventId(),
            request.recoveryId(),
            request.softId(),
            request.kind(),
            "",
            request.tokenSha256(),
            request.threshold(),
            "recovery_used",
            normalizeActor(actor),
            now,
            MelsarenTps.resolve(tps, now));
    appendGuardian(used);
    logGuardian("softid.guardian.recovery.used", used, "used");
    return binding;
  }

  /**
   * Reads the whole guardian ledger in file order, oldest first, skipping unparseable lines and
   * returning empty when the file is missing. The helpers below call this several times per
   * operation.
   */
  public java.util.List<SoftIdGuardianRecord> guardianRecords() {
    java.util.List<SoftIdGuardianRecord> records = new java.util.ArrayList<>();
    if (!Files.isRegularFile(guardianLedger)) {
      return records;
    }
    try {
      for (String line : Files.readAllLines(guardianLedger, StandardCharsets.UTF_8)) {
        SoftIdGuardianRecord record = SoftIdGuardianRecord.fromJson(line);
        if (record != null) {
          records.add(record);
        }
      }
      return records;
    } catch (IOException e) {
      throw new SoftIdException(
          "Could not read SoftID guardian ledger " + guardianLedger + ": " + e.getMessage(), e);
    }
  }

  /**
   * An identity is signing-ready only when it is active, has a registered key hash and has a
   * private key file, and its public key file hashes to the registered value. The private key's
   * contents are not compared with the public key.
   */
  private boolean localSigningReady(SoftIdRecord record) {
    if (!record.active() || record.keySha256().isBlank() || !hasPrivateKey(record.softId(), record.kind())) {
      return false;
    }
    try {
      // A missing or corrupt public key file makes publicKeySha256 throw, which is reported as not
      // ready.
      return record.keySha256().equals(publicKeySha256(record.softId(), record.kind()));
    } catch (SoftIdException e) {
      return false;
    }
  }

  /**
   * The last parseable line wins; callers check whether that selection is still usable.
   */
  private Optional<SoftIdLocalIdentity> latestIdentitySelection() {
    SoftIdLocalIdentity latest = null;
    for (SoftIdLocalIdentity record : identitySelections()) {
      latest = record;
    }
    return Optional.ofNullable(latest);
  }

  /**
   * Looks at the newest event of any type for the recovery id, not just the request, so a later
   * revocation or use is seen. Throws if the id has no events at all.
   */
  private void assertGuardianRecoveryOpen(SoftIdGuardianRecord request) {
    SoftIdGuardianRecord latest =
        latestGuardianRecoveryEvent(request.recoveryId())
            .orElseThrow(() -> new SoftIdException("Unknown SoftID guardian recovery id: " + request.recoveryId()));
    if (latest.recoveryClosed()) {
      throw new SoftIdException("SoftID guardian recovery is already " + latest.action() + ".");
    }
  }

  /**
   * Finds the newest request event for the trimmed id, ignoring approvals and other events that
   * share the id. A null id becomes empty.
   */
  private Optional<SoftIdGuardianRecord> guardianRecoveryRequest(String recoveryId) {
    String normalized = recoveryId == null ? "" : recoveryId.trim();
    SoftIdGuardianRecord request = null;
    for (SoftIdGuardianRecord record : guardianRecords()) {
      if (record.recoveryId().equals(normalized) && record.recoveryRequested()) {
        request = record;
      }
    }
    return Optional.ofNullable(request);
  }

  /**
   * Same id normalization as guardianRecoveryRequest, but any event type can be the newest.
   */
  private Optional<SoftIdGuardianRecord> latestGuardianRecoveryEvent(String recoveryId) {
    String normalized = recoveryId == null ? "" : recoveryId.trim();
    SoftIdGuardianRecord latest = null;
    for (SoftIdGuardianRecord record : guardianRecords()) {
      if (record.recoveryId().equals(normalized)) {
        latest = record;
      }
    }
    return Optional.ofNullable(latest);
  }

  /**
   * Defaults to 1 when there are no membership events. Otherwise it takes the threshold of the
   * newest add or remove event for the owner, raised to at least 1. Example: events with
   * thresholds 2 then 0 give 1, because the newest value 0 is raised to 1.
   */
  private int guardianThreshold(String softId, SoftIdKind kind) {
    String normalized = SoftId.parse(softId).normalized();
    SoftIdKind normalizedKind = kind == null ? SoftIdKind.USER : kind;
    int threshold = 1;
    for (SoftIdGuardianRecord record : guardianRecords()) {
      if ((record.action().equals("guardian_added") || record.action().equals("guardian_removed"))
          && record.softId().equals(normalized)
          && record.kind() == normalizedKind) {
        threshold = Math.max(1, record.threshold());
      }
    }
    return threshold;
  }

  /**
   * Ids of guardians whose newest membership event is an add, in first-seen order.
   */
  private Set<String> activeGuardianIds(String softId, SoftIdKind kind) {
    Set<String> ids = new LinkedHashSet<>();
    for (SoftIdGuardianRecord record : activeGuardians(softId, kind)) {
      ids.add(record.guardianSoftId());
    }
    return ids;
  }

  /**
   * Collects guardians that approved this recovery id with the matching token hash and are still
   * active now; the set drops repeats. activeGuardianIds rereads the ledger for each approval
   * record checked.
   */
  private Set<String> guardianApprovals(String recoveryId, String tokenSha256) {
    Set<String> approvals = new LinkedHashSet<>();
    for (SoftIdGuardianRecord record : guardianRecords()) {
      if (record.recoveryId().equals(recoveryId)
          && record.recoveryApproved()
          && record.tokenSha256().equals(tokenSha256)
          && activeGuardianIds(record.softId(), record.kind()).contains(record.guardianSoftId())) {
        approvals.add(record.guardianSoftId());
      }
    }
    return approvals;
  }

  /**
   * Newest recovery entry for a SoftID, kind and token hash, where a null kind matches USER. The
   * SoftID is parsed again for each ledger line.
   */
  private Optional<SoftIdRecoveryRecord> latestRecovery(String softId, SoftIdKind kind, String tokenSha256) {
    SoftIdRecoveryRecord latest = null;
    for (SoftIdRecoveryRecord record : recoveryRecords()) {
      if (record.softId().equals(SoftId.parse(softId).normalized())
          && record.kind() == (kind == null ? SoftIdKind.USER : kind)
          && record.tokenSha256().equals(tokenSha256)) {
        latest = record;
      }
    }
    return Optional.ofNullable(latest);
  }

  /**
   * Newest entry with the trimmed recovery id, whatever its action; a null id becomes empty.
   */
  private Optional<SoftIdRecoveryRecord> latestRecovery(String recoveryId) {
    String normalized = recoveryId == null ? "" : recoveryId.trim();
    SoftIdRecoveryRecord latest = null;
    for (SoftIdRecoveryRecord record : recoveryRecords()) {
      if (record.recoveryId().equals(normalized)) {
        latest = record;
      }
    }
    return Optional.ofNullable(latest);
  }

  /**
   * Each selection is one JSON line appended to the ledger; the softid directory is created on
   * first write.
   */
  private void appendIdentity(SoftIdLocalIdentity identity) {
    try {
      Files.createDirectories(identityLedger.getParent());
      Files.writeString(
          identityLedger,
          identity.toJson() + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new SoftIdException(
          "Could not write SoftID local identity ledger " + identityLedger + ": " + e.getMessage(), e);
    }
  }

  /**
   * Actor and TPS come from the selection record, which already holds the normalized actor.
   */
  private void logIdentity(SoftIdLocalIdentity identity) {
    openLogs.append(
        OpenLogEvent.create(
            "softid.identity.switched",
            "",
            "",
            identity.selectedTps(),
            identity.actor(),
            "selected",
            OpenLogEvent.jsonDetails(
                "selectionId", identity.selectionId(),
                "softId", identity.softId(),
                "kind", identity.kind().code(),
                "publicKeySha256", identity.keySha256())));
  }

  /**
   * A null identity, as in disableDeveloperMode without a selected DEVELOPER identity, logs
   * "~system" as actor and an empty SoftID and kind. The TPS position is left empty and the
   * state's appId fills a position other events leave empty.
   */
  private void logDeveloperMode(
      String type, SoftIdLocalIdentity identity, DeveloperModeState state, String result) {
    openLogs.append(
        OpenLogEvent.create(
            type,
            state.appId(),
            "",
            "",
            identity == null ? "~system" : identity.softId(),
            result,
            OpenLogEvent.jsonDetails(
                "softId", identity == null ? "" : identity.softId(),
                "kind", identity == null ? "" : identity.kind().code(),
                "grantId", state.grantId(),
                "subject", state.subject(),
                "expiresAt", state.expiresAt(),
                "webViewDebugging", Boolean.toString(state.webViewDebugging()))));
  }

  /**
   * Same append pattern as appendIdentity. It is called before logRecovery, so a failed write
   * stops the operation before anything is logged.
   */
  private void appendRecovery(SoftIdRecoveryRecord record) {
    try {
      Files.createDirectories(recoveryLedger.getParent());
      Files.writeString(
          recoveryLedger,
          record.toJson() + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new SoftIdException(
          "Could not write SoftID recovery ledger " + recoveryLedger + ": " + e.getMessage(), e);
    }
  }

  /**
   * The action field repeats the ledger action, so the log shows issued, used or revoked alongside
   * the result.
   */
  private void logRecovery(String type, SoftIdRecoveryRecord recovery, String result) {
    openLogs.append(
        OpenLogEvent.create(
            type,
            "",
            "",
            recovery.createdTps(),
            recovery.actor(),
            result,
            OpenLogEvent.jsonDetails(
                "recoveryId", recovery.recoveryId(),
                "softId", recovery.softId(),
                "kind", recovery.kind().code(),
                "action", recovery.action())));
  }

  /**
   * Same append pattern; membership and recovery events share this one file.
   */
  private void appendGuardian(SoftIdGuardianRecord record) {
    try {
      Files.createDirectories(guardianLedger.getParent());
      Files.writeString(
          guardianLedger,
          record.toJson() + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new SoftIdException(
          "Could not write SoftID guardian ledger " + guardianLedger + ": " + e.getMessage(), e);
    }
  }

  /**
   * The threshold is logged as text, and empty recovery or guardian ids are logged as empty
   * strings.
   */
  private void logGuardian(String type, SoftIdGuardianRecord record, String result) {
    openLogs.append(
        OpenLogEvent.create(
            type,
            "",
            "",
            record.createdTps(),
            record.actor(),
            result,
            OpenLogEvent.jsonDetails(
                "recoveryId", record.recoveryId(),
                "softId", record.softId(),
                "kind", record.kind().code(),
                "guardianSoftId", record.guardianSoftId(),
                "threshold", Integer.toString(record.threshold()),
                "action", record.action())));
  }

  /**
   * X.509 SubjectPublicKeyInfo is the encoding getEncoded returns for the public key, and
   * publicKey parses it with X509EncodedKeySpec.
   */
  private Path publicKeyPath(String softId, SoftIdKind kind) {
    return keysRoot.resolve(fileStem(softId, kind) + ".public.x509");
  }

  /**
   * PKCS#8 is the encoding getEncoded returns for the private key, and privateKey parses it with
   * PKCS8EncodedKeySpec.
   */
  private Path privateKeyPath(String softId, SoftIdKind kind) {
    return keysRoot.resolve(fileStem(softId, kind) + ".private.pkcs8");
  }

  /**
   * The stem is the lowercased handle, a hyphen, then the kind code with underscores turned into
   * hyphens; a kind code such as "a_b" gives the suffix "-a-b". A null kind uses USER's code.
   * Handles that differ only in case share one stem.
   */
  private static String fileStem(String softId, SoftIdKind kind) {
    return SoftId.parse(softId).handle().toLowerCase(java.util.Locale.ROOT)
        + "-"
        + (kind == null ? SoftIdKind.USER : kind).code().replace('_', '-');
  }

  /**
   * Each key is stored as one Base64 line, and TRUNCATE_EXISTING replaces any previous key
   * entirely. A private key file is made owner-only before the key is written.
   */
  private static void writeKey(Path path, byte[] key, boolean privateKey) {
    try {
      // Creates softid/keys on first use.
      Files.createDirectories(path.getParent());
      if (privateKey) {
        // For an existing private file this also resets its permissions to owner-only before the
        // old content is replaced.
        setOwnerOnlyPermissions(path);
      }
      Files.writeString(
          path,
          Base64.getEncoder().encodeToString(key) + "\n",
          StandardCharsets.UTF_8,
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING);
    } catch (IOException e) {
      throw new SoftIdException("Could not write SoftID key " + path + ": " + e.getMessage(), e);
    }
  }

  /**
   * Decodes the Base64 line written by writeKey; trim drops its trailing newline. A missing file
   * or invalid Base64 throws SoftIdException naming the label and path.
   */
  private static byte[] readKey(Path path, String label) {
    try {
      if (!Files.isRegularFile(path)) {
        throw new SoftIdException("Missing SoftID " + label + " key: " + path);
      }
      return Base64.getDecoder()
          .decode(Files.readString(path, StandardCharsets.UTF_8).trim());
    } catch (IOException | IllegalArgumentException e) {
      throw new SoftIdException(
          "Could not read SoftID " + label + " key " + path + ": " + e.getMessage(), e);
    }
  }

  /**
   * Throws GeneralSecurityException when the bytes are not a valid Ed25519 PKCS#8 key; sign wraps
   * that in SoftIdException.
   */
  private static PrivateKey privateKey(byte[] encoded) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(encoded));
  }

  /**
   * Throws GeneralSecurityException for bytes that are not a valid Ed25519 X.509 key; verify turns
   * that into false.
   */
  private static PublicKey publicKey(byte[] encoded) throws GeneralSecurityException {
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
  }

  /**
   * Whitespace-only payloads are rejected, but a non-blank payload is used unchanged, including
   * leading or trailing spaces, so signer and verifier must pass identical text.
   */
  private static byte[] payloadBytes(String payload) {
    String normalized = payload == null ? "" : payload;
    if (normalized.isBlank()) {
      throw new SoftIdException("SoftID signing payload is empty.");
    }
    return normalized.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Lowercase hex, 64 characters for SHA-256's 32 bytes. Key, payload and token hashes all use
   * this form, so they compare as plain strings.
   */
  private static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (GeneralSecurityException e) {
      throw new SoftIdException("SHA-256 is unavailable.", e);
    }
  }

  /**
   * The URL-safe alphabet without padding limits the token to A-Z, a-z, 0-9, "-" and "_", which
   * normalizeRecoveryToken accepts.
   */
  private static String recoveryToken() {
    byte[] bytes = new byte[24];
    new java.security.SecureRandom().nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  /**
   * Trims and requires 32 to 128 characters from the URL-safe Base64 alphabet; tokens from
   * recoveryToken are 32 characters. Anything else, including null, throws before the token is
   * hashed.
   */
  private static String normalizeRecoveryToken(String value) {
    String normalized = value == null ? "" : value.trim();
    if (!normalized.matches("[A-Za-z0-9_-]{32,128}")) {
      throw new SoftIdException("Invalid SoftID recovery token.");
    }
    return normalized;
  }

  /**
   * A missing file is created owner-only, so no other user can open it before the key is written.
   * On file systems without POSIX attributes the file keeps its default permissions; any other
   * failure is thrown.
   */
  private static void setOwnerOnlyPermissions(Path path) throws IOException {
    Set<PosixFilePermission> ownerOnly =
        Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
    try {
      if (Files.notExists(path)) {
        Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerOnly));
      }
      // Applied even when the file already existed, so a private key file from an earlier bind is
      // tightened before it is overwritten.
      Files.setPosixFilePermissions(path, ownerOnly);
    } catch (UnsupportedOperationException ignored) {
      // Permissions are left unchanged where they cannot be set.
    }
  }

  /**
   * Null or blank actors become "~system". A valid SoftID is recorded in normalized form, and any
   * other text is kept as trimmed.
   */
  private static String normalizeActor(String actor) {
    String normalized = actor == null ? "" : actor.trim();
    if (normalized.isBlank()) {
      return "~system";
    }
    return SoftId.isValid(normalized) ? SoftId.parse(normalized).normalized() : normalized;
  }
}
