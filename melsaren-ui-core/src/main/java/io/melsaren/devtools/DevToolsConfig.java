/*
 * Immutable settings for the devtools bridge, produced by a mutable Builder whose defaults give an
 * enabled, masked development setup with a random session id. The constructor validates: the four
 * text fields must be non-null and non-blank, environment is lowercased, the four int limits must
 * be at least 1, and the sensitive-name set is copied. isRuntimeEnabled combines the enabled flag
 * with the environment, so production-like environments stay off unless allowProduction is set.
 * isSensitiveField matches keys against the sensitive names after reducing both to lowercase
 * letters and digits. toBuilder copies every setting back out for building modified copies.
 */
package io.melsaren.devtools;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class DevToolsConfig {
    /**
     * Names are written already normalized, lowercase with no separators, so "apiKey" appears as
     * "apikey" and can match normalizeKey output directly.
     */
    private static final Set<String> DEFAULT_SENSITIVE_FIELDS = Set.of(
            "password",
            "pass",
            "token",
            "jwt",
            "secret",
            "apikey",
            "authorization",
            "cookie",
            "session",
            "privatekey",
            "refreshtoken",
            "accesstoken",
            "otp",
            "pin"
    );

    private final boolean enabled;
    private final boolean allowProduction;
    private final boolean maskSensitiveData;
    private final boolean captureStackTraces;
    private final boolean captureLargeObjects;
    private final String appName;
    private final String appId;
    private final String environment;
    private final String sessionId;
    private final int maxEvents;
    private final int maxPayloadBytes;
    private final int batchSize;
    private final int collectionSampleSize;
    private final Set<String> sensitiveFields;

    private DevToolsConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.allowProduction = builder.allowProduction;
        this.maskSensitiveData = builder.maskSensitiveData;
        this.captureStackTraces = builder.captureStackTraces;
        this.captureLargeObjects = builder.captureLargeObjects;
        this.appName = requireText(builder.appName, "appName");
        this.appId = requireText(builder.appId, "appId");
        // Lowercasing makes isProduction case-insensitive: "PROD" is stored as "prod".
        this.environment = requireText(builder.environment, "environment").toLowerCase(Locale.ROOT);
        this.sessionId = requireText(builder.sessionId, "sessionId");
        this.maxEvents = positive(builder.maxEvents, "maxEvents");
        this.maxPayloadBytes = positive(builder.maxPayloadBytes, "maxPayloadBytes");
        this.batchSize = positive(builder.batchSize, "batchSize");
        this.collectionSampleSize = positive(builder.collectionSampleSize, "collectionSampleSize");
        // Set.copyOf detaches the set from the builder, so later builder changes do not reach this
        // config; it also gives no iteration order.
        this.sensitiveFields = Set.copyOf(builder.sensitiveFields);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the flag differs from the defaults, so every other field still passes validation.
     */
    public static DevToolsConfig disabled() {
        return builder().enabled(false).build();
    }

    /**
     * Order matters here: appName also overwrites appId with a slug, so appId must be set after it
     * to restore the stored id. The session id is carried over, so a copy keeps the same session.
     * Re-normalizing the already normalized sensitive names leaves them unchanged.
     */
    public Builder toBuilder() {
        return new Builder()
                .enabled(enabled)
                .allowProduction(allowProduction)
                .maskSensitiveData(maskSensitiveData)
                .captureStackTraces(captureStackTraces)
                .captureLargeObjects(captureLargeObjects)
                .appName(appName)
                .appId(appId)
                .environment(environment)
                .sessionId(sessionId)
                .maxEvents(maxEvents)
                .maxPayloadBytes(maxPayloadBytes)
                .batchSize(batchSize)
                .collectionSampleSize(collectionSampleSize)
                .sensitiveFields(sensitiveFields);
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean allowProduction() {
        return allowProduction;
    }

    public boolean maskSensitiveData() {
        return maskSensitiveData;
    }

    public boolean captureStackTraces() {
        return captureStackTraces;
    }

    public boolean captureLargeObjects() {
        return captureLargeObjects;
    }

    public String appName() {
        return appName;
    }

    public String appId() {
        return appId;
    }

    public String environment() {
        return environment;
    }

    public String sessionId() {
        return sessionId;
    }

    public int maxEvents() {
        return maxEvents;
    }

    public int maxPayloadBytes() {
        return maxPayloadBytes;
    }

    public int batchSize() {
        return batchSize;
    }

    public int collectionSampleSize() {
        return collectionSampleSize;
    }

    public Set<String> sensitiveFields() {
        return sensitiveFields;
    }

    public boolean isProduction() {
        // Only exactly "production" or "prod" count after lowercasing; "staging" or
        // "production-eu" do not.
        return "production".equals(environment) || "prod".equals(environment);
    }

    public boolean isRuntimeEnabled() {
        // Examples: enabled with "prod" and allowProduction false gives false; with
        // allowProduction true it gives true; enabled false always gives false.
        return enabled && (!isProduction() || allowProduction);
    }

    /**
     * Matching is by substring on the normalized key: "user_password" becomes "userpassword",
     * which contains "password". Any longer key containing a listed name therefore matches too.
     */
    boolean isSensitiveField(String key) {
        // With masking off, or a null key, no key is treated as sensitive.
        if (!maskSensitiveData || key == null) {
            return false;
        }
        String normalized = normalizeKey(key);
        for (String field : sensitiveFields) {
            if (normalized.contains(field)) {
                return true;
            }
        }
        return false;
    }

    private static int positive(int value, String name) {
        // Zero and negative values are rejected, with the setting named in the message.
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be positive");
        }
        return value;
    }

    private static String requireText(String value, String name) {
        // Null throws NullPointerException carrying the field name; a whitespace-only string
        // throws IllegalArgumentException.
        Objects.requireNonNull(value, name);
        if (value.isBlank()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return value;
    }

    /**
     * Lowercases each char and keeps only letters and digits, so "X-Api_Key" becomes "xapikey". A
     * null key throws from key.length().
     */
    private static String normalizeKey(String key) {
        StringBuilder normalized = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char ch = Character.toLowerCase(key.charAt(i));
            if (Character.isLetterOrDigit(ch)) {
                normalized.append(ch);
            }
        }
        return normalized.toString();
    }

    /**
     * Each build returns an independent config; setters do no checks, so invalid values only fail
     * at build time.
     */
    public static final class Builder {
        private boolean enabled = true;
        private boolean allowProduction;
        private boolean maskSensitiveData = true;
        private boolean captureStackTraces;
        private boolean captureLargeObjects;
        private String appName = "Melsaren App";
        private String appId = "melsaren-app";
        private String environment = "development";
        /**
         * Each builder gets a fresh id: "dev_" followed by the 32 hex digits of a random UUID with
         * the dashes removed.
         */
        private String sessionId = "dev_" + UUID.randomUUID().toString().replace("-", "");
        private int maxEvents = 5000;
        /**
         * 128 KiB, i.e. 131072 bytes.
         */
        private int maxPayloadBytes = 128 * 1024;
        private int batchSize = 25;
        private int collectionSampleSize = 50;
        /**
         * Starts from the defaults; sensitiveField adds to them, while sensitiveFields replaces
         * them.
         */
        private final Set<String> sensitiveFields = new LinkedHashSet<>(DEFAULT_SENSITIVE_FIELDS);

        private Builder() {
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder allowProduction(boolean allowProduction) {
            this.allowProduction = allowProduction;
            return this;
        }

        public Builder maskSensitiveData(boolean maskSensitiveData) {
            this.maskSensitiveData = maskSensitiveData;
            return this;
        }

        public Builder captureStackTraces(boolean captureStackTraces) {
            this.captureStackTraces = captureStackTraces;
            return this;
        }

        public Builder captureLargeObjects(boolean captureLargeObjects) {
            this.captureLargeObjects = captureLargeObjects;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            // Also derives appId from the name, so "My Shop!" sets appId to "my-shop"; call appId
            // afterwards to override it.
            this.appId = NameIds.slug(appName);
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder environment(String environment) {
            this.environment = environment;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder maxEvents(int maxEvents) {
            this.maxEvents = maxEvents;
            return this;
        }

        public Builder maxPayloadBytes(int maxPayloadBytes) {
            this.maxPayloadBytes = maxPayloadBytes;
            return this;
        }

        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder collectionSampleSize(int collectionSampleSize) {
            this.collectionSampleSize = collectionSampleSize;
            return this;
        }

        public Builder sensitiveField(String field) {
            // The name is normalized before storing, so "API-Key" is kept as "apikey".
            this.sensitiveFields.add(DevToolsConfig.normalizeKey(field));
            return this;
        }

        public Builder sensitiveFields(Collection<String> fields) {
            // Clears first, so an empty collection leaves no sensitive names, and then nothing is
            // flagged.
            this.sensitiveFields.clear();
            for (String field : fields) {
                this.sensitiveFields.add(DevToolsConfig.normalizeKey(field));
            }
            return this;
        }

        public DevToolsConfig build() {
            // All validation runs in the constructor, so invalid builder values throw here.
            return new DevToolsConfig(this);
        }
    }

    private static final class NameIds {
        static String slug(String value) {
            // A null or blank name falls back to the default id.
            if (value == null || value.isBlank()) {
                return "melsaren-app";
            }
            // Worked example: "  Hello, World! " is trimmed and lowercased to "hello, world!".
            // Each run of other chars then becomes one dash, giving "hello-world-". The edge dash
            // is then stripped, leaving "hello-world".
            String slug = value.trim().toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9]+", "-")
                    .replaceAll("(^-|-$)", "");
            // A name made only of chars outside a-z and 0-9 reduces to empty and also falls back
            // to the default id.
            return slug.isBlank() ? "melsaren-app" : slug;
        }
    }
}
