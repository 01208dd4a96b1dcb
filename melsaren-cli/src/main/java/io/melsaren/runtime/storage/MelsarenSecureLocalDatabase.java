/*
 * Keeps JSON records for one app in encrypted form. A write checks the table, id and JSON object,
 * seals the record with AES-GCM under the app's key and hands the sealed envelope to an inner
 * MelsarenLocalDatabase. A read takes rows back from it and opens them. The key file is created on
 * the first write, and every read needs it, since decryption only loads an existing key. The app
 * id, table and record id are bound in as authenticated data, so a sealed envelope opens only in
 * the row it was written for.
 */
package io.melsaren.runtime.storage;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts each record with AES-GCM before handing it to an inner MelsarenLocalDatabase rooted at
 * secureRoot, so stored rows hold only an envelope of scheme, alg, keyId, iv and ciphertext. One
 * 256-bit key per app id lives under keysRoot.
 */
public final class MelsarenSecureLocalDatabase {
    public static final String SCHEME = "storage.secure.v1";

    /**
     * Every instance passes this fixed id to the inner database, so the caller's app id shows up
     * only in the directory path, the key file name and the authenticated data.
     */
    private static final String SECURE_SCOPE_APP_ID = "io.melsaren.secure";
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    /**
     * A 96-bit IV is the nonce length GCM takes directly.
     */
    private static final int IV_BYTES = 12;
    /**
     * 5 MiB (5 × 1024 × 1024), used by the two shorter at overloads.
     */
    private static final long DEFAULT_QUOTA_BYTES = 5242880L;

    private final Path secureRoot;
    private final String appId;
    private final MelsarenLocalDatabase database;
    private final Path keysRoot;
    private final OpenLogWriter openLogs;
    /**
     * Shared by every encryption on this instance to draw a fresh IV per record.
     */
    private final SecureRandom random = new SecureRandom();

    private MelsarenSecureLocalDatabase(Path dataRoot, String appId, long quotaBytes, OpenLogWriter openLogs) {
        // Normalizing first means the startsWith check below compares resolved paths, not raw
        // ones.
        Path normalizedDataRoot = dataRoot.toAbsolutePath().normalize();
        this.appId = requireAppId(appId);
        // Gives dataRoot/<appId>/secure; the key directory sits inside it, so reset removes
        // records and keys together.
        this.secureRoot = normalizedDataRoot.resolve(this.appId).resolve("secure").normalize();
        // requireAppId already rules out slashes and "..", and this check rejects any root that
        // still resolves outside dataRoot.
        if (!this.secureRoot.startsWith(normalizedDataRoot)) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_path", "Invalid secure storage root for app: " + appId);
        }
        this.database = MelsarenLocalDatabase.at(this.secureRoot, SECURE_SCOPE_APP_ID, quotaBytes);
        this.keysRoot = secureRoot.resolve("keys");
        // A null writer becomes a no-op writer, so key creation can log without a null check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    public static MelsarenSecureLocalDatabase at(Path dataRoot, String appId) {
        return at(dataRoot, appId, DEFAULT_QUOTA_BYTES, OpenLogWriter.noop());
    }

    public static MelsarenSecureLocalDatabase at(Path dataRoot, String appId, OpenLogWriter openLogs) {
        return at(dataRoot, appId, DEFAULT_QUOTA_BYTES, openLogs);
    }

    public static MelsarenSecureLocalDatabase at(Path dataRoot, String appId, long quotaBytes, OpenLogWriter openLogs) {
        return new MelsarenSecureLocalDatabase(dataRoot, appId, quotaBytes, openLogs);
    }

    public String appId() {
        return appId;
    }

    public Path secureRoot() {
        return secureRoot;
    }

    public Path keysRoot() {
        return keysRoot;
    }

    public long quotaBytes() {
        return database.quotaBytes();
    }

    /**
     * Sums every regular file under secureRoot, including the key file as well as the inner
     * database's files.
     */
    public long usageBytes() {
        if (!Files.exists(secureRoot)) {
            return 0;
        }
        try (Stream<Path> walk = Files.walk(secureRoot)) {
            // size wraps IOException because a stream lambda cannot throw checked exceptions.
            return walk.filter(Files::isRegularFile).mapToLong(this::size).sum();
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not measure secure local storage.", e);
        }
    }

    public List<String> tables() {
        return database.tables();
    }

    public MelsarenLocalRecord upsert(String table, String id, String recordJson) {
        return upsert(table, id, recordJson, "", "");
    }

    /**
     * The actor is used only if a key gets created on this call, and only for the creation log;
     * the inner row is written with an empty actor. The returned row is decrypted from what the
     * inner database stored, so callers get plaintext with the inner database's timestamps.
     */
    public MelsarenLocalRecord upsert(String table, String id, String recordJson, String actor, String tps) {
        String normalizedTable = requireTable(table);
        // The table is checked first, then the record, then the id; the first invalid one throws.
        String normalizedRecord = MelsarenStorageJson.requireJsonObject(recordJson, "secure record");
        String normalizedId = requireRecordId(id);
        String encrypted = encryptRecord(normalizedTable, normalizedId, normalizedRecord, actor, tps);
        MelsarenLocalRecord row = database.upsert(normalizedTable, normalizedId, encrypted, "", tps);
        return decryptRow(normalizedTable, row);
    }

    public MelsarenLocalRecord get(String table, String id) {
        String normalizedTable = requireTable(table);
        MelsarenLocalRecord row = database.get(normalizedTable, requireRecordId(id));
        // Returns null for a missing row, but throws key_missing when a row exists and the key
        // file does not.
        return row == null ? null : decryptRow(normalizedTable, row);
    }

    public List<MelsarenLocalRecord> list(String table) {
        String normalizedTable = requireTable(table);
        // One row that fails to decrypt makes the whole list call throw.
        return database.list(normalizedTable).stream()
            .map(row -> decryptRow(normalizedTable, row))
            .toList();
    }

    public void delete(String table, String id) {
        database.delete(requireTable(table), requireRecordId(id));
    }

    public void clear(String table) {
        database.clear(requireTable(table));
    }

    /**
     * Removes the key file with the data. The next write generates a new key, so rows exported
     * before the reset and imported after it fail decryption with key_mismatch.
     */
    public void reset() {
        deleteTree(secureRoot);
    }

    /**
     * Rows stay encrypted in the export; only the app id and scheme are added around the inner
     * database's export.
     */
    public String exportJson() {
        return "{\"appId\":\"" + MelsarenStorageJson.escape(appId) + "\",\"encrypted\":true,\"scheme\":\"" + SCHEME
            + "\",\"database\":" + database.exportJson() + "}";
    }

    /**
     * Accepts either the wrapper from exportJson or a bare inner export. Rows are stored as they
     * are, so they open only with the same key file and the same app id, table and record ids.
     */
    public void importJson(String exportJson, boolean replace) {
        String normalized = MelsarenStorageJson.requireJsonObject(exportJson, "secure import data");
        String encrypted = MelsarenStorageJson.objectField(normalized, "database");
        if (encrypted.isBlank()) {
            encrypted = normalized;
        }
        database.importJson(encrypted, replace);
    }

    /**
     * A fresh IV on each call makes writing the same record twice give different ciphertext.
     * doFinal returns the ciphertext with the 128-bit tag appended, and decryptRow passes that
     * whole value back in. The keyId goes into the envelope for the mismatch check on read.
     */
    private String encryptRecord(String table, String id, String recordJson, String actor, String tps) {
        SecretKey key = keyFor(actor, tps);
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(aad(table, id));
            byte[] ciphertext = cipher.doFinal(recordJson.getBytes(StandardCharsets.UTF_8));
            return "{\"secure\":{\"scheme\":\"" + SCHEME + "\",\"alg\":\"" + ALGORITHM + "\",\"keyId\":\""
                + MelsarenStorageJson.escape(keyId(key)) + "\",\"iv\":\"" + Base64.getEncoder().encodeToString(iv)
                + "\",\"ciphertext\":\"" + Base64.getEncoder().encodeToString(ciphertext) + "\"}}";
        } catch (GeneralSecurityException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.encryption_failed", "Could not encrypt secure local record.", e);
        }
    }

    /**
     * Checks the scheme, loads the key, compares key ids and then decrypts. Only the record JSON
     * is replaced; id and timestamps come from the stored row.
     */
    private MelsarenLocalRecord decryptRow(String table, MelsarenLocalRecord row) {
        String secure = MelsarenStorageJson.requiredObject(row.recordJson(), "secure");
        String scheme = MelsarenStorageJson.string(secure, "scheme");
        if (!SCHEME.equals(scheme)) {
            throw new MelsarenLocalDatabaseException("storage.secure.unsupported_scheme", "Unsupported secure local database scheme: " + scheme);
        }
        SecretKey key = readKey();
        String storedKeyId = MelsarenStorageJson.string(secure, "keyId");
        // An envelope with a blank keyId skips this check and is tried with the current key.
        if (!storedKeyId.isBlank() && !storedKeyId.equals(keyId(key))) {
            throw new MelsarenLocalDatabaseException("storage.secure.key_mismatch", "Secure local database key does not match stored record metadata.");
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                new GCMParameterSpec(GCM_TAG_BITS, Base64.getDecoder().decode(MelsarenStorageJson.requiredString(secure, "iv")))
            );
            // Uses the id stored by the inner database, so the authenticated data must match the
            // bytes used at write time.
            cipher.updateAAD(aad(table, row.id()));
            String plaintext = new String(
                cipher.doFinal(Base64.getDecoder().decode(MelsarenStorageJson.requiredString(secure, "ciphertext"))),
                StandardCharsets.UTF_8
            );
            return new MelsarenLocalRecord(
                row.id(),
                MelsarenStorageJson.requireJsonObject(plaintext, "secure record"),
                row.createdAt(),
                row.createdTps(),
                row.updatedAt(),
                row.updatedTps()
            );
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.decryption_failed", "Could not decrypt secure local record.", e);
        }
    }

    /**
     * Reuses an existing key file. Otherwise it generates a 256-bit AES key, creates the file,
     * writes the key and logs the creation, so the log event fires only when a key is created.
     */
    private SecretKey keyFor(String actor, String tps) {
        Path path = keyPath();
        if (Files.isRegularFile(path)) {
            return readKey();
        }
        try {
            Files.createDirectories(path.getParent());
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // createOwnerOnly never overwrites a key file. If one appears after the check, the
            // write fails as io_failed.
            createOwnerOnly(path);
            // WRITE without CREATE writes into the file that createOwnerOnly just made, keeping
            // its permissions.
            Files.writeString(
                path,
                Base64.getEncoder().encodeToString(key.getEncoded()) + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.WRITE
            );
            openLogs.append(OpenLogEvent.create(
                "storage.secure.key.created",
                appId,
                "storage.secure",
                tps,
                normalizeActor(actor),
                "created",
                OpenLogEvent.jsonDetails("keyId", keyId(key), "algorithm", ALGORITHM, "scheme", SCHEME)
            ));
            return key;
        } catch (GeneralSecurityException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.key_failed", "Could not create secure local database key.", e);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not write secure local database key: " + path, e);
        }
    }

    private SecretKey readKey() {
        Path path = keyPath();
        try {
            if (!Files.isRegularFile(path)) {
                throw new MelsarenLocalDatabaseException("storage.secure.key_missing", "Missing secure local database key for " + appId + ".");
            }
            // trim strips the newline that keyFor writes after the Base64 text.
            byte[] bytes = Base64.getDecoder().decode(Files.readString(path, StandardCharsets.UTF_8).trim());
            return new SecretKeySpec(bytes, "AES");
        } catch (IOException | IllegalArgumentException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not read secure local database key: " + path, e);
        }
    }

    private Path keyPath() {
        return keysRoot.resolve(fileStem(appId) + ".aes256");
    }

    /**
     * None of the app id, table or id patterns allows a newline, so two different triples never
     * give the same bytes.
     */
    private byte[] aad(String table, String id) {
        return (appId + "\n" + table + "\n" + id).getBytes(StandardCharsets.UTF_8);
    }

    private long size(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not measure secure local storage file: " + path, e);
        }
    }

    private static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order deletes children before their parent directories.
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.io_failed", "Could not reset secure local database: " + root, e);
        }
    }

    private static String requireAppId(String value) {
        String normalized = value == null ? "" : value.trim();
        // Requires at least two dot-separated segments, each starting with a letter: "io.melsaren"
        // passes, "melsaren" fails. Slashes and ".." cannot match.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]*(\\.[A-Za-z][A-Za-z0-9_-]*)+")) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_app", "Invalid Melsaren app id: " + value);
        }
        return normalized;
    }

    private static String requireTable(String value) {
        String normalized = value == null ? "" : value.trim();
        // Must be 1 to 64 characters and start with a letter.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_-]{0,63}")) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_table", "Invalid secure local table name: " + value);
        }
        return normalized;
    }

    private static String requireRecordId(String value) {
        String normalized = value == null ? "" : value.trim();
        // Must be 1 to 128 characters drawn from letters, digits, '_', '.', ':' and '-'.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new MelsarenLocalDatabaseException("storage.secure.invalid_record", "Invalid secure local record id: " + value);
        }
        return normalized;
    }

    private static String normalizeActor(String actor) {
        String normalized = actor == null ? "" : actor.trim();
        // A blank or null actor is logged as "~system".
        return normalized.isBlank() ? "~system" : normalized;
    }

    private static String keyId(SecretKey key) {
        // "sha256:" followed by 64 lowercase hex digits of the raw key bytes; decryptRow compares
        // it with the envelope's keyId.
        return "sha256:" + sha256(key.getEncoded());
    }

    private static String fileStem(String appId) {
        // The app id is lowercased and characters outside the set become '-', then cut to 48. The
        // first 16 hex digits of the original id's hash are appended, keeping apart ids that fold
        // to the same readable part. E.g. "IO.Melsaren.App" gives "io.melsaren.app-" plus 16 hex
        // digits.
        String readable = appId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:-]", "-");
        if (readable.length() > 48) {
            readable = readable.substring(0, 48);
        }
        return readable + "-" + sha256(appId.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private static String sha256(byte[] bytes) {
        try {
            // Gives 64 lowercase hex characters; fileStem keeps only the first 16.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new MelsarenLocalDatabaseException("storage.secure.hash_failed", "SHA-256 is unavailable.", e);
        }
    }

    /**
     * Creates the key file owner-only before the key is written, and fails if it already exists.
     * On filesystems without POSIX permissions the file keeps its default permissions.
     */
    private static void createOwnerOnly(Path path) throws IOException {
        try {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
        } catch (UnsupportedOperationException ignored) {
            Files.createFile(path);
        }
    }
}
