package app.services;

import io.melsaren.core.Service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sign-in for the secure MVC demo: users with salted SHA-256 password hashes, and sessions as
 * random tokens held in memory. The demo has one user, "demo" with the password "melsaren".
 */
@Service
public final class SecurityService {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, byte[]> salts = new HashMap<>();
    private final Map<String, byte[]> hashes = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public SecurityService() {
        addUser("demo", "melsaren");
    }

    public void addUser(String user, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        salts.put(user, salt);
        hashes.put(user, hash(salt, password));
    }

    /** A new session token when the password is right. */
    public Optional<String> signIn(String user, String password) {
        byte[] salt = salts.get(user);
        if (salt == null || !MessageDigest.isEqual(hashes.get(user), hash(salt, password))) {
            return Optional.empty();
        }
        byte[] token = new byte[32];
        random.nextBytes(token);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        sessions.put(session, user);
        return Optional.of(session);
    }

    /** The user of a session token. */
    public Optional<String> user(String session) {
        return Optional.ofNullable(session == null ? null : sessions.get(session));
    }

    public void signOut(String session) {
        if (session != null) {
            sessions.remove(session);
        }
    }

    private static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
