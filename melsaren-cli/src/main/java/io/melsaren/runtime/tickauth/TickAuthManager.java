/*
 * Keeps TickAuth grants as JSON lines in one append-only file. Issue and revoke each check their
 * input, append a full grant snapshot, then write an OpenLogs event. Find, verify and list reread
 * the whole file on every call and let the last line for an id win. Nothing but the two paths is
 * held in memory, so a line appended by another instance is seen on the next read. Revoking never
 * edits the issue line; it appends a copy with action revoked, which then shadows it.
 */
package io.melsaren.runtime.tickauth;

import io.melsaren.runtime.identity.SoftId;
import io.melsaren.runtime.identity.SoftIdException;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.tps.MelsarenTps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Issues, verifies and revokes TickAuth grants over an append-only ledger at
 * tickauth/grants.jsonl under the runtime store. A grant's state is its newest line: it verifies
 * while that line is an issue and the expiry has not passed. Issue and revoke are logged to
 * OpenLogs.
 */
public final class TickAuthManager {
    /**
     * Each dot-separated segment starts with a lowercase letter followed by letters, digits, '_'
     * or '-', so developer.mode and app_x.debug-log match while dev..mode, .dev and 1dev fail;
     * input is lowercased first, so Developer.Mode passes as developer.mode.
     */
    private static final String SCOPE_PATTERN = "[a-z][a-z0-9_-]*(\\.[a-z][a-z0-9_-]*)*";

    private final Path ledger;
    private final OpenLogWriter openLogs;

    private TickAuthManager(Path store) {
        // Making the store absolute fixes both paths at construction time; the ledger and the
        // OpenLogs file sit under the same root.
        Path root = store.toAbsolutePath().normalize();
        this.ledger = root.resolve("tickauth/grants.jsonl");
        this.openLogs = OpenLogWriter.to(root.resolve("openlogs.jsonl"));
    }

    public static TickAuthManager at(Path store) {
        return new TickAuthManager(store);
    }

    public Path ledger() {
        return ledger;
    }

    /**
     * The subject must be a SoftID and the scope dotted lower-case words; the ttl must be positive.
     * A blank actor becomes "~system" and a blank tps is stamped from the issue time.
     */
    public TickAuthGrant issue(String subject, String scope, Duration ttl, String appId, String appVersion,
            String reason, String actor, String tps) {
        String normalizedSubject;
        try {
            // SoftID parse failures are rewrapped so callers only see TickAuthException; subject,
            // scope and ttl are all checked before anything is written, so a rejected issue leaves
            // the ledger untouched.
            normalizedSubject = SoftId.parse(subject).normalized();
        } catch (SoftIdException e) {
            throw new TickAuthException("TickAuth subject is invalid: " + e.getMessage(), e);
        }
        String normalizedScope = normalizeScope(scope);
        // A zero ttl is rejected as well as a negative one, since the grant would already be
        // expired at its own issue time.
        if (ttl == null || ttl.isZero() || ttl.isNegative()) {
            throw new TickAuthException("TickAuth grant TTL must be positive.");
        }
        // One clock reading feeds issuedAt, expiresAt and the default tps so they agree; a
        // one-hour ttl read at 10:00+02:00 gives expiresAt 11:00+02:00.
        OffsetDateTime now = OffsetDateTime.now();
        // The id is tick_ followed by the 32 hex digits of a random UUID with its hyphens removed.
        TickAuthGrant grant = new TickAuthGrant(
                "tick_" + UUID.randomUUID().toString().replace("-", ""),
                normalizedSubject,
                normalizedScope,
                appId,
                appVersion,
                reason,
                "issued",
                normalizeActor(actor),
                now,
                now.plus(ttl),
                MelsarenTps.resolve(tps, now));
        // Appending before logging means the OpenLogs event is only written once the grant line is
        // on disk; a ledger write failure throws before any event.
        append(grant);
        log("tickauth.grant.issued", grant, "issued");
        return grant;
    }

    /**
     * True when the grant exists, is not revoked or expired, and matches the scope and subject when
     * they are given (blank matches any).
     */
    public boolean verify(String grantId, String scope, String subject) {
        Optional<TickAuthGrant> grant = find(grantId);
        // A missing id, a revoked newest line and a passed expiry all fail here, before scope or
        // subject are compared.
        if (grant.isEmpty() || !grant.get().activeAt(OffsetDateTime.now())) {
            return false;
        }
        // The requested scope is only trimmed and lowercased, not checked against SCOPE_PATTERN,
        // so "Developer.Mode " matches a grant for developer.mode.
        if (scope != null && !scope.isBlank() && !grant.get().scope().equals(scope.trim().toLowerCase(Locale.ROOT))) {
            return false;
        }
        // An invalid SoftID subject yields false instead of throwing, because parse is only
        // reached after isValid succeeds.
        return subject == null || subject.isBlank()
                || (SoftId.isValid(subject) && grant.get().subject().equals(SoftId.parse(subject).normalized()));
    }

    /** The newest line of the grant id. */
    public Optional<TickAuthGrant> find(String grantId) {
        // Ids read from disk are never blank because fromJson drops such lines, so a null or blank
        // id finds nothing; latest is overwritten on each match, so the last matching line, the
        // newest append, wins.
        String normalized = grantId == null ? "" : grantId.trim();
        TickAuthGrant latest = null;
        for (TickAuthGrant grant : records()) {
            if (grant.id().equals(normalized)) {
                latest = grant;
            }
        }
        return Optional.ofNullable(latest);
    }

    /** Unknown and already revoked grants throw; an expired grant can still be revoked. */
    public TickAuthGrant revoke(String grantId, String actor, String tps) {
        TickAuthGrant grant = find(grantId)
                .orElseThrow(() -> new TickAuthException("Unknown TickAuth grant: " + grantId));
        if (grant.revoked()) {
            throw new TickAuthException("TickAuth grant is already revoked: " + grant.id());
        }
        // The revoked line copies every issue field, including issuedAt and expiresAt, and
        // replaces only action, actor and tps, so find and list still report the original time
        // window.
        TickAuthGrant revoked = new TickAuthGrant(
                grant.id(),
                grant.subject(),
                grant.scope(),
                grant.appId(),
                grant.appVersion(),
                grant.reason(),
                "revoked",
                normalizeActor(actor),
                grant.issuedAt(),
                grant.expiresAt(),
                MelsarenTps.resolve(tps, OffsetDateTime.now()));
        append(revoked);
        log("tickauth.grant.revoked", revoked, "revoked");
        return revoked;
    }

    /** The newest line per grant, in issue order. */
    public List<TickAuthGrant> list() {
        // LinkedHashMap keeps the position of an id's first put, so a later revoked line replaces
        // the value without moving it; the result is in issue order with each grant's newest
        // state.
        Map<String, TickAuthGrant> latest = new LinkedHashMap<>();
        for (TickAuthGrant grant : records()) {
            latest.put(grant.id(), grant);
        }
        return new ArrayList<>(latest.values());
    }

    private List<TickAuthGrant> records() {
        List<TickAuthGrant> records = new ArrayList<>();
        // A missing ledger means no grants yet rather than an error, so reads before the first
        // issue return an empty list.
        if (!Files.isRegularFile(ledger)) {
            return records;
        }
        try {
            // The whole file is read on each call; lines that fromJson cannot use are skipped
            // rather than failing the read.
            for (String line : Files.readAllLines(ledger, StandardCharsets.UTF_8)) {
                TickAuthGrant grant = TickAuthGrant.fromJson(line);
                if (grant != null) {
                    records.add(grant);
                }
            }
            return records;
        } catch (IOException e) {
            throw new TickAuthException("Could not read TickAuth ledger " + ledger + ": " + e.getMessage(), e);
        }
    }

    private void append(TickAuthGrant grant) {
        try {
            // Creating the parent directory every time lets the first issue work on a fresh store;
            // CREATE with APPEND makes the file when absent and never truncates earlier lines.
            Files.createDirectories(ledger.getParent());
            Files.writeString(ledger, grant.toJson() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new TickAuthException("Could not write TickAuth ledger " + ledger + ": " + e.getMessage(), e);
        }
    }

    /**
     * expiresAt is formatted without a null check; both callers pass grants whose expiresAt is
     * set, either from now.plus(ttl) or copied from a parsed line.
     */
    private void log(String type, TickAuthGrant grant, String result) {
        openLogs.append(OpenLogEvent.create(
                type,
                grant.appId(),
                "",
                grant.tps(),
                grant.actor(),
                result,
                OpenLogEvent.jsonDetails(
                        "grantId", grant.id(),
                        "subject", grant.subject(),
                        "scope", grant.scope(),
                        "expiresAt", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(grant.expiresAt()))));
    }

    private static String normalizeScope(String scope) {
        String normalized = scope == null ? "" : scope.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches(SCOPE_PATTERN)) {
            throw new TickAuthException("TickAuth scope must look like developer.mode: " + scope);
        }
        return normalized;
    }

    private static String normalizeActor(String actor) {
        String normalized = actor == null ? "" : actor.trim();
        // Issue and revoke both use this, so a revoke with no actor is recorded as ~system, not as
        // the issuing actor.
        return normalized.isBlank() ? "~system" : normalized;
    }
}
