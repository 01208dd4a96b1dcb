/*
 * Encrypts an item's subject, body and storageUri before it is written to the ledger and decrypts
 * them when it is read back. Each owner has one AES-256 key in a file, created on first use and
 * recorded as an open-log event. encryptForLedger blanks the encrypted fields and puts each IV and
 * ciphertext into a JSON metadata string. decryptFromLedger reads the owner and key id from that
 * string through WhisperJson, checks the key and restores the fields. Blanking means the metadata
 * is the only copy of that content.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.identity.SoftId;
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
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local at-rest encryption for Whisper items.
 *
 * <p>Routing metadata stays readable, while subject, body and storageUri are
 * encrypted with a per-owner AES-GCM key kept under the store's whisper/keys
 * directory.
 */
final class WhisperLocalEncryption {
    /**
     * Written into every metadata string and required on decrypt, so changing it makes existing
     * items unreadable.
     */
    private static final String SCHEME = "whisper.local.v1";
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    /**
     * Each field gets a fresh 12-byte IV from SecureRandom, so the same text encrypted twice gives
     * different ciphertext under one key.
     */
    private static final int IV_BYTES = 12;

    private final Path keysRoot;
    private final OpenLogWriter openLogs;
    private final SecureRandom random = new SecureRandom();

    /**
     * Making the store path absolute keeps key and log paths the same whatever the working
     * directory.
     */
    private WhisperLocalEncryption(Path store) {
        Path root = store.toAbsolutePath().normalize();
        this.keysRoot = root.resolve("whisper/keys");
        this.openLogs = OpenLogWriter.to(root.resolve("openlogs.jsonl"));
    }

    static WhisperLocalEncryption at(Path store) {
        return new WhisperLocalEncryption(store);
    }

    Path keysRoot() {
        return keysRoot;
    }

    WhisperItem encryptForLedger(WhisperItem item, String actor) {
        // Items that already carry metadata pass through unchanged, so encrypting twice does not
        // wrap ciphertext again.
        if (item == null || item.hasLocalEncryption()) return item;
        String owner = encryptionOwner(item);
        // The key is fetched or created before the fields are checked, so an item with all-blank
        // text can still cause a key file to be created.
        SecretKey key = keyFor(owner, actor, item.createdTps());
        FieldCipher subject = encryptField(key, item.subject());
        FieldCipher body = encryptField(key, item.body());
        FieldCipher storageUri = encryptField(key, item.storageUri());
        // With nothing to encrypt, no metadata is added and the same item is returned.
        if (subject.isEmpty() && body.isEmpty() && storageUri.isEmpty()) return item;

        String encryptionJson = encryptionJson(owner, keyId(key), subject, body, storageUri);
        // Encrypted fields become ""; blank fields keep their original value, which is already
        // blank.
        return new WhisperItem(
                item.id(),
                item.type(),
                item.from(),
                item.to(),
                subject.isEmpty() ? item.subject() : "",
                body.isEmpty() ? item.body() : "",
                storageUri.isEmpty() ? item.storageUri() : "",
                item.storageBytes(),
                item.space(),
                item.status(),
                item.shouldNotify(),
                item.proofSha256(),
                item.signatureJson(),
                encryptionJson,
                item.createdAt(),
                item.createdTps());
    }

    WhisperItem decryptFromLedger(WhisperItem item) {
        if (item == null || !item.hasLocalEncryption()) return item;
        String metadata = item.encryptionJson();
        String scheme = jsonString(metadata, "scheme");
        if (!SCHEME.equals(scheme)) {
            throw new WhisperException("Unsupported Whisper local encryption scheme: " + scheme);
        }
        String owner = jsonString(metadata, "owner");
        // The key comes from the owner named in the metadata, not from the item's routing, and
        // readKey throws if that file is missing.
        SecretKey key = readKey(owner);
        String keyId = jsonString(metadata, "keyId");
        // A blank keyId skips the check; otherwise the SHA-256 of the loaded key must match, which
        // reports a replaced key file clearly instead of failing later as a GCM tag error.
        if (!keyId.isBlank() && !keyId.equals(keyId(key))) {
            throw new WhisperException("Whisper local encryption key mismatch for " + owner);
        }
        // A field with no IV or ciphertext in the metadata falls back to the value stored on the
        // item.
        String subject = decryptField(key, metadata, "subject", item.subject());
        String body = decryptField(key, metadata, "body", item.body());
        String storageUri = decryptField(key, metadata, "storageUri", item.storageUri());
        return new WhisperItem(
                item.id(),
                item.type(),
                item.from(),
                item.to(),
                subject,
                body,
                storageUri,
                item.storageBytes(),
                item.space(),
                item.status(),
                item.shouldNotify(),
                item.proofSha256(),
                item.signatureJson(),
                item.encryptionJson(),
                item.createdAt(),
                item.createdTps());
    }

    /**
     * An existing key file is reused. createOwnerOnly never overwrites one: if another writer
     * creates it first, the IOException is rethrown as WhisperException.
     */
    private SecretKey keyFor(String owner, String actor, String tps) {
        String normalizedOwner = normalizeOwner(owner);
        Path path = keyPath(normalizedOwner);
        // A key file that already exists is reused, so each owner keeps one key across items.
        if (Files.isRegularFile(path)) {
            return readKey(normalizedOwner);
        }
        try {
            Files.createDirectories(path.getParent());
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            // The owner-only file is created before the key bytes go in, and WRITE without CREATE
            // then requires that file to exist.
            createOwnerOnly(path);
            Files.writeString(
                    path,
                    Base64.getEncoder().encodeToString(key.getEncoded()) + "\n",
                    StandardCharsets.UTF_8,
                    StandardOpenOption.WRITE);
            // The event records owner, key id and algorithm, but not the key bytes.
            openLogs.append(OpenLogEvent.create(
                    "whisper.local.encryption.key.created",
                    "one.nextera.whisper",
                    "",
                    tps,
                    normalizeActor(actor),
                    "created",
                    OpenLogEvent.jsonDetails(
                            "owner", normalizedOwner,
                            "keyId", keyId(key),
                            "algorithm", ALGORITHM)));
            return key;
        } catch (GeneralSecurityException e) {
            throw new WhisperException("Could not create Whisper local encryption key: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new WhisperException("Could not write Whisper local encryption key " + path + ": " + e.getMessage(), e);
        }
    }

    private SecretKey readKey(String owner) {
        String normalizedOwner = normalizeOwner(owner);
        Path path = keyPath(normalizedOwner);
        try {
            if (!Files.isRegularFile(path)) {
                throw new WhisperException("Missing Whisper local encryption key for " + normalizedOwner + ": " + path);
            }
            // The file holds base64 and a newline, which trim removes; bad base64 throws
            // IllegalArgumentException, caught below.
            byte[] bytes = Base64.getDecoder().decode(Files.readString(path, StandardCharsets.UTF_8).trim());
            return new SecretKeySpec(bytes, "AES");
        } catch (IOException | IllegalArgumentException e) {
            throw new WhisperException("Could not read Whisper local encryption key " + path + ": " + e.getMessage(), e);
        }
    }

    private FieldCipher encryptField(SecretKey key, String value) {
        String normalized = value == null ? "" : value;
        // Whitespace-only values count as blank and are left unencrypted.
        if (normalized.isBlank()) return FieldCipher.empty();
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            // GCM appends the 16-byte tag to the ciphertext, so one base64 string carries both.
            byte[] ciphertext = cipher.doFinal(normalized.getBytes(StandardCharsets.UTF_8));
            return new FieldCipher(
                    Base64.getEncoder().encodeToString(iv),
                    Base64.getEncoder().encodeToString(ciphertext));
        } catch (GeneralSecurityException e) {
            throw new WhisperException("Could not encrypt Whisper field: " + e.getMessage(), e);
        }
    }

    private String decryptField(SecretKey key, String metadata, String field, String fallback) {
        String iv = jsonString(metadata, field + "Iv");
        String ciphertext = jsonString(metadata, field + "Ciphertext");
        if (iv.isBlank() || ciphertext.isBlank()) return fallback == null ? "" : fallback;
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(GCM_TAG_BITS, Base64.getDecoder().decode(iv)));
            // A wrong key or changed ciphertext fails the tag check with a
            // GeneralSecurityException, which is reported as WhisperException.
            return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WhisperException("Could not decrypt Whisper " + field + ": " + e.getMessage(), e);
        }
    }

    private String encryptionJson(String owner, String keyId, FieldCipher subject, FieldCipher body, FieldCipher storageUri) {
        // Produces for example {"scheme":..., "alg":..., "owner":..., "keyId":"sha256:...",
        // "subjectIv":..., "subjectCiphertext":..., "hasSubject":true}, where only non-empty
        // fields add their three keys.
        StringBuilder json = new StringBuilder(320);
        json.append("{\"scheme\":\"").append(SCHEME).append("\",")
                .append("\"alg\":\"").append(ALGORITHM).append("\",")
                .append("\"owner\":\"").append(WhisperJson.escape(normalizeOwner(owner))).append("\",")
                .append("\"keyId\":\"").append(WhisperJson.escape(keyId)).append("\"");
        appendField(json, "subject", subject);
        appendField(json, "body", body);
        appendField(json, "storageUri", storageUri);
        return json.append('}').toString();
    }

    private static void appendField(StringBuilder json, String field, FieldCipher cipher) {
        if (cipher.isEmpty()) return;
        // Turns "storageUri" into "StorageUri" for the "hasStorageUri" flag.
        String upper = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        json.append(",\"").append(field).append("Iv\":\"").append(WhisperJson.escape(cipher.ivBase64())).append("\"")
                .append(",\"").append(field).append("Ciphertext\":\"").append(WhisperJson.escape(cipher.ciphertextBase64())).append("\"")
                .append(",\"has").append(upper).append("\":true");
    }

    private Path keyPath(String owner) {
        return keysRoot.resolve(fileStem(owner) + ".aes256");
    }

    private static String fileStem(String owner) {
        String normalized = normalizeOwner(owner);
        // For example, "~Ab c" becomes "softid-ab-c". The hash suffix is taken over the
        // un-lowercased owner, so owners that share a 48-character readable prefix or differ only
        // in case still get separate files.
        String readable = normalized.toLowerCase(Locale.ROOT).replace("~", "softid-").replaceAll("[^a-z0-9_.:-]", "-");
        if (readable.length() > 48) readable = readable.substring(0, 48);
        return readable + "-" + sha256(normalized.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    private static String encryptionOwner(WhisperItem item) {
        // A non-blank space other than "vault" owns the key; then vault items or items with no
        // recipient use the sender; otherwise the recipient. For example, a whisper from A to B
        // with no space is encrypted under B's key.
        if (!item.space().isBlank() && !"vault".equals(item.space())) return item.space();
        if (item.type() == WhisperItemType.VAULT_ITEM || item.to().isBlank()) return item.from();
        return item.to();
    }

    private static String normalizeOwner(String owner) {
        String normalized = owner == null ? "" : owner.trim();
        if (normalized.isBlank()) {
            throw new WhisperException("Whisper local encryption owner is required.");
        }
        // SoftId-valid owners are normalized; other strings such as space names are only trimmed.
        return SoftId.isValid(normalized) ? SoftId.parse(normalized).normalized() : normalized;
    }

    private static String normalizeActor(String actor) {
        String normalized = actor == null ? "" : actor.trim();
        // A blank actor is logged as "~system".
        if (normalized.isBlank()) return "~system";
        return SoftId.isValid(normalized) ? SoftId.parse(normalized).normalized() : normalized;
    }

    private static String keyId(SecretKey key) {
        // The key id is "sha256:" plus 64 hex digits of the raw key bytes.
        return "sha256:" + sha256(key.getEncoded());
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new WhisperException("SHA-256 is unavailable.", e);
        }
    }

    private static String jsonString(String json, String key) {
        return WhisperJson.string(json, key);
    }

    /**
     * Creates the key file owner-only before the key is written, and fails if it already exists.
     */
    private static void createOwnerOnly(Path path) throws IOException {
        try {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(Set.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE)));
        } catch (UnsupportedOperationException ignored) {
            // Filesystems without POSIX permissions keep their default permissions.
            Files.createFile(path);
        }
    }

    /**
     * The base64 IV and ciphertext of one encrypted field.
     */
    private record FieldCipher(String ivBase64, String ciphertextBase64) {
        static FieldCipher empty() {
            return new FieldCipher("", "");
        }

        boolean isEmpty() {
            // Either part blank counts as empty, so a half-filled cipher is never written to the
            // metadata.
            return ivBase64.isBlank() || ciphertextBase64.isBlank();
        }
    }
}
