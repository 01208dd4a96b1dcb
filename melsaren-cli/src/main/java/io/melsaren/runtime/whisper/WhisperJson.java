/*
 * Pairs a writer and a parser for each Whisper record kind: items, field rules, spaces, space
 * members, sync records, storage quotas and search records. Writers copy components into an
 * insertion-ordered map, turning enums into codes and times into strings, and hand it to
 * Json.write. Parsers go through object, then the text, number, flag and time helpers, which fill
 * absent fields with "", 0, false or null. JSON syntax errors and unparseable times raise
 * WhisperException naming the record kind or key, while wrongly typed fields fall back to defaults
 * without error.
 */
package io.melsaren.runtime.whisper;

import io.melsaren.runtime.json.Json;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Line format of the ledgers under store/whisper: one flat JSON object per record, keyed by the
 * record component names. Enums are written as their code, times as ISO offset date-times, and
 * the signature and encryption metadata as escaped JSON strings. Readers rebuild each record
 * through its canonical constructor, so every normalization runs again on read.
 */
final class WhisperJson {
    private WhisperJson() {
    }

    static String escape(String value) {
        return Json.escape(value);
    }

    /** A top-level string field of a flat object, or "" when the text or the key is missing. */
    static String string(String json, String key) {
        return Json.string(json, key);
    }

    static String item(WhisperItem item) {
        // The LinkedHashMap fixes key order to the component order, so every item line lists its
        // fields in the same sequence.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", item.id());
        out.put("type", item.type().code());
        out.put("from", item.from());
        out.put("to", item.to());
        out.put("subject", item.subject());
        out.put("body", item.body());
        out.put("storageUri", item.storageUri());
        // storageBytes is written as a JSON number and read back through number, which narrows any
        // numeric form to long.
        out.put("storageBytes", item.storageBytes());
        out.put("space", item.space());
        out.put("status", item.status().code());
        out.put("shouldNotify", item.shouldNotify());
        out.put("proofSha256", item.proofSha256());
        out.put("signatureJson", item.signatureJson());
        out.put("encryptionJson", item.encryptionJson());
        out.put("createdAt", time(item.createdAt()));
        out.put("createdTps", item.createdTps());
        return Json.write(out);
    }

    /**
     * Both flags, shouldNotify and requiresTickAuth, are written as JSON booleans and read back
     * through flag, so an absent key comes back false.
     */
    static String rule(WhisperFieldRule rule) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", rule.id());
        out.put("owner", rule.owner());
        out.put("from", rule.from());
        // The rule's type stays free text, unlike an item's type, which is written from its enum
        // code; parseRule likewise passes it through unparsed.
        out.put("type", rule.type());
        out.put("action", rule.action().code());
        out.put("shouldNotify", rule.shouldNotify());
        out.put("requiresTickAuth", rule.requiresTickAuth());
        out.put("createdAt", time(rule.createdAt()));
        out.put("createdTps", rule.createdTps());
        return Json.write(out);
    }

    static String space(WhisperSpace space) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", space.id());
        out.put("owner", space.owner());
        out.put("name", space.name());
        out.put("description", space.description());
        out.put("createdAt", time(space.createdAt()));
        out.put("createdTps", space.createdTps());
        return Json.write(out);
    }

    /**
     * A member line has no id key; spaceId and member are written first.
     */
    static String member(WhisperSpaceMember member) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("spaceId", member.spaceId());
        out.put("member", member.member());
        out.put("role", member.role().code());
        out.put("actor", member.actor());
        out.put("createdAt", time(member.createdAt()));
        out.put("createdTps", member.createdTps());
        return Json.write(out);
    }

    static String sync(WhisperSyncRecord record) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", record.id());
        out.put("itemId", record.itemId());
        out.put("endpoint", record.endpoint());
        out.put("status", record.status().code());
        out.put("conflictPolicy", record.conflictPolicy().code());
        // attempts is an int component written as a number; parseSync narrows it back with a cast.
        out.put("attempts", record.attempts());
        out.put("localProofSha256", record.localProofSha256());
        out.put("remoteProofSha256", record.remoteProofSha256());
        out.put("receiptTps", record.receiptTps());
        out.put("lastError", record.lastError());
        out.put("nextAttemptAt", time(record.nextAttemptAt()));
        out.put("createdAt", time(record.createdAt()));
        out.put("createdTps", record.createdTps());
        return Json.write(out);
    }

    static String quota(WhisperStorageQuota quota) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("owner", quota.owner());
        out.put("limitBytes", quota.limitBytes());
        out.put("usedBytes", quota.usedBytes());
        // remainingBytes and exceeded are written as stored fields next to limitBytes and
        // usedBytes, and parseQuota passes all four back to the constructor instead of deriving
        // them.
        out.put("remainingBytes", quota.remainingBytes());
        out.put("itemCount", quota.itemCount());
        out.put("exceeded", quota.exceeded());
        out.put("createdAt", time(quota.createdAt()));
        out.put("createdTps", quota.createdTps());
        return Json.write(out);
    }

    static String search(WhisperSearchRecord record) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", record.id());
        out.put("itemId", record.itemId());
        out.put("owner", record.owner());
        out.put("type", record.type().code());
        out.put("title", record.title());
        out.put("storageUri", record.storageUri());
        out.put("storageBytes", record.storageBytes());
        out.put("preview", record.preview());
        // tokens is a single string value here and is read back with text, so it stays one string
        // on both sides.
        out.put("tokens", record.tokens());
        out.put("indexedAt", time(record.indexedAt()));
        out.put("indexedTps", record.indexedTps());
        return Json.write(out);
    }

    static WhisperItem parseItem(String line) {
        Map<String, Object> in = object(line, "item");
        // type is resolved by WhisperItemType.from, which throws on blank or unknown codes, so an
        // item line without a type fails instead of defaulting; "vault-item" or "VAULT_ITEM" would
        // still resolve to VAULT_ITEM.
        return new WhisperItem(
                text(in, "id"),
                WhisperItemType.from(text(in, "type")),
                text(in, "from"),
                text(in, "to"),
                text(in, "subject"),
                text(in, "body"),
                text(in, "storageUri"),
                number(in, "storageBytes"),
                text(in, "space"),
                WhisperDeliveryStatus.from(text(in, "status")),
                flag(in, "shouldNotify"),
                text(in, "proofSha256"),
                text(in, "signatureJson"),
                text(in, "encryptionJson"),
                time(in, "createdAt"),
                text(in, "createdTps")
        );
    }

    static WhisperFieldRule parseRule(String line) {
        Map<String, Object> in = object(line, "field rule");
        // Only action goes through an enum lookup; owner, from and type reach the constructor as
        // raw text.
        return new WhisperFieldRule(
                text(in, "id"),
                text(in, "owner"),
                text(in, "from"),
                text(in, "type"),
                WhisperFieldAction.from(text(in, "action")),
                flag(in, "shouldNotify"),
                flag(in, "requiresTickAuth"),
                time(in, "createdAt"),
                text(in, "createdTps")
        );
    }

    static WhisperSpace parseSpace(String line) {
        Map<String, Object> in = object(line, "space");
        // A space has no enum fields, so besides the constructor's own checks only JSON syntax and
        // time errors can fail this parse.
        return new WhisperSpace(
                text(in, "id"),
                text(in, "owner"),
                text(in, "name"),
                text(in, "description"),
                time(in, "createdAt"),
                text(in, "createdTps")
        );
    }

    static WhisperSpaceMember parseMember(String line) {
        Map<String, Object> in = object(line, "space member");
        // role is resolved from its code by WhisperSpaceRole.from, the counterpart of
        // role().code() in member.
        return new WhisperSpaceMember(
                text(in, "spaceId"),
                text(in, "member"),
                WhisperSpaceRole.from(text(in, "role")),
                text(in, "actor"),
                time(in, "createdAt"),
                text(in, "createdTps")
        );
    }

    static WhisperSyncRecord parseSync(String line) {
        Map<String, Object> in = object(line, "sync record");
        // attempts is read through number as a long and cast to int for the component; status and
        // conflictPolicy are resolved from their codes.
        return new WhisperSyncRecord(
                text(in, "id"),
                text(in, "itemId"),
                text(in, "endpoint"),
                WhisperSyncStatus.from(text(in, "status")),
                WhisperSyncConflictPolicy.from(text(in, "conflictPolicy")),
                (int) number(in, "attempts"),
                text(in, "localProofSha256"),
                text(in, "remoteProofSha256"),
                text(in, "receiptTps"),
                text(in, "lastError"),
                time(in, "nextAttemptAt"),
                time(in, "createdAt"),
                text(in, "createdTps")
        );
    }

    static WhisperStorageQuota parseQuota(String line) {
        Map<String, Object> in = object(line, "storage quota");
        // Missing numeric fields read as 0 and a missing exceeded reads as false.
        return new WhisperStorageQuota(
                text(in, "owner"),
                number(in, "limitBytes"),
                number(in, "usedBytes"),
                number(in, "remainingBytes"),
                number(in, "itemCount"),
                flag(in, "exceeded"),
                time(in, "createdAt"),
                text(in, "createdTps")
        );
    }

    static WhisperSearchRecord parseSearch(String line) {
        Map<String, Object> in = object(line, "search record");
        // As in parseItem, a blank or unknown type throws from WhisperItemType.from rather than
        // defaulting.
        return new WhisperSearchRecord(
                text(in, "id"),
                text(in, "itemId"),
                text(in, "owner"),
                WhisperItemType.from(text(in, "type")),
                text(in, "title"),
                text(in, "storageUri"),
                number(in, "storageBytes"),
                text(in, "preview"),
                text(in, "tokens"),
                time(in, "indexedAt"),
                text(in, "indexedTps")
        );
    }

    private static Map<String, Object> object(String line, String label) {
        try {
            return Json.parseObject(line);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException from Json.parseObject is converted; the label names
            // the record kind, as in "Malformed Whisper space member line: ...".
            throw new WhisperException("Malformed Whisper " + label + " line: " + e.getMessage(), e);
        }
    }

    /** Absent and non-string fields read as "", which the record constructors default. */
    private static String text(Map<String, Object> in, String key) {
        return in.get(key) instanceof String value ? value : "";
    }

    private static long number(Map<String, Object> in, String key) {
        // Any JSON number is accepted and truncated by longValue, so 12.7 reads as 12; a string
        // such as "12" or an absent key reads as 0.
        return in.get(key) instanceof Number value ? value.longValue() : 0L;
    }

    private static boolean flag(Map<String, Object> in, String key) {
        // Only a real JSON true counts; the string "true", the number 1 and a missing key all read
        // as false.
        return in.get(key) instanceof Boolean value && value;
    }

    /** A blank time reads as null, so the constructor supplies its default. */
    private static OffsetDateTime time(Map<String, Object> in, String key) {
        String value = text(in, key);
        if (value.isBlank()) {
            return null;
        }
        // Unlike text, number and flag, which default without error, a present but unparseable
        // time fails the whole line and names the key, as in "Malformed Whisper time createdAt:
        // yesterday".
        try {
            return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new WhisperException("Malformed Whisper time " + key + ": " + value, e);
        }
    }

    private static String time(OffsetDateTime value) {
        // Writes the same ISO offset form that time(in, key) parses, so the offset survives a
        // round trip.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value);
    }
}
