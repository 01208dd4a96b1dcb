/*
 * Builds a fixed checklist of Whisper feature items and renders it as Markdown or JSON. standard()
 * supplies the item list. The two count methods sort each item by whether its status string equals
 * "ready", and both renderers reuse those counts in their summary. Each renderer stamps the
 * current time when it is called, so two calls on the same report give different output. A report
 * holds no mutable state after construction.
 */
package io.melsaren.runtime.whisper;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public final class WhisperMvpReport {
    /**
     * Snapshot of the checklist. The constructor copies the supplied list with List.copyOf, so
     * later changes to the caller's list do not reach the report, and items() can return it
     * directly.
     */
    private final List<WhisperMvpItem> items;

    private WhisperMvpReport(List<WhisperMvpItem> items) {
        this.items = List.copyOf(items);
    }

    /**
     * Every entry here is built through done, so each has status "ready". With the fifteen entries
     * listed, readyCount() is 15 and plannedCount() is 0.
     */
    public static WhisperMvpReport standard() {
        return new WhisperMvpReport(List.of(
                done("softid-anchors", "SoftID anchors replace email/phone identifiers", "WhisperStore validates all from/to owners through SoftId."),
                done("inbox", "Field Inbox lists anchor-addressed Whispers and Threads", "WhisperStore.inbox(owner) reads local JSONL items."),
                done("anchor-messaging", "Anchor-to-anchor messaging", "WhisperStore.send(from, to, body, actor, tps)."),
                done("threads", "Email-like Threads without legacy email accounts", "WhisperStore.openThread(...) stores thread records."),
                done("drops", "File Drops for sharing", "WhisperStore.drop(...) stores storage URI and proof hash."),
                done("vault", "Local Vault for private storage", "WhisperStore.keep(...) creates owner-local vault items."),
                done("delivery-status", "Delivery status and evidence hooks", "WhisperDeliveryStatus plus OpenLogs events."),
                done("field-rules", "Field Rules for allow/silent/block/TickAuth routing", "WhisperStore.addRule(...) applies routing decisions."),
                done("shared-spaces", "Shared Spaces", "WhisperStore creates SoftID spaces with members, roles, and space-scoped Threads/Drops."),
                done("message-signing", "SoftID message signing", "WhisperStore signs items when the sender has a local SoftID Ed25519 key."),
                done("local-encryption", "Local encryption", "WhisperStore encrypts sensitive ledger fields with AES-GCM through a JVM keyring."),
                done("sync-engine", "Sync engine", "WhisperStore keeps an append-only retry queue, conflict policy, and delivery receipts."),
                done("storage-quota", "Storage quota", "WhisperStore accounts Vault/Drops storage bytes against per-owner quotas."),
                done("attachments-search", "Attachment search", "WhisperStore indexes Drop/Vault metadata and text previews for owner-scoped search."),
                done("notification-rules", "Notification rules", "Field Rules control shouldNotify=true/false per owner/from/type.")
        ));
    }

    public List<WhisperMvpItem> items() {
        return items;
    }

    public long readyCount() {
        // Matching is exact and case-sensitive, so any status other than the literal "ready" is
        // counted by plannedCount. The two counts always add up to items.size().
        return items.stream().filter(item -> "ready".equals(item.status())).count();
    }

    public long plannedCount() {
        return items.stream().filter(item -> !"ready".equals(item.status())).count();
    }

    public String toMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# MelsarenOS Phase 24 Whisper MVP Checklist\n\n");
        // Uses OffsetDateTime.now() in ISO offset format at call time, so this line changes on
        // every render.
        out.append("Generated: ")
                .append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))
                .append("\n\n");
        // With the standard list this reads "Summary: 15/15 Whisper MVP items ready; 0 planned."
        out.append("Summary: ")
                .append(readyCount())
                .append("/")
                .append(items.size())
                .append(" Whisper MVP items ready; ")
                .append(plannedCount())
                .append(" planned.\n\n");
        out.append("## Scope\n\n");
        out.append("- SoftID-native communication, not email or phone login.\n");
        out.append("- Whisper combines chat, Threads, Drops, Vault, Field Inbox, and evidence hooks.\n");
        out.append("- Local-first ledgers come before network sync.\n\n");
        out.append("## Checklist\n\n");
        for (WhisperMvpItem item : items) {
            // A ready item gets a checked task box "[x]"; any other status gets an empty "[ ]".
            out.append("- [").append("ready".equals(item.status()) ? "x" : " ").append("] ");
            // Title, id and evidence are appended as they are. For example: "- [x] Shared Spaces
            // (`shared-spaces`) - WhisperStore creates SoftID spaces...".
            out.append(item.title()).append(" (`").append(item.id()).append("`) - ");
            out.append(item.evidence()).append('\n');
        }
        return out.toString();
    }

    /**
     * The JSON is assembled by hand. Every string value passes through WhisperJson.escape, while
     * the three summary numbers are written unquoted.
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"phase\":\"Phase 24\",");
        out.append("\"title\":\"Whisper MVP\",");
        out.append("\"generatedAt\":\"")
                .append(WhisperJson.escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())))
                .append("\",");
        out.append("\"summary\":{")
                .append("\"items\":").append(items.size()).append(',')
                .append("\"ready\":").append(readyCount()).append(',')
                .append("\"planned\":").append(plannedCount())
                .append("},");
        out.append("\"items\":[");
        // The flag puts a comma before every item except the first. An empty list yields
        // "items":[] with no stray comma.
        boolean first = true;
        for (WhisperMvpItem item : items) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append('{')
                    .append("\"id\":\"").append(WhisperJson.escape(item.id())).append("\",")
                    .append("\"title\":\"").append(WhisperJson.escape(item.title())).append("\",")
                    .append("\"status\":\"").append(WhisperJson.escape(item.status())).append("\",")
                    .append("\"evidence\":\"").append(WhisperJson.escape(item.evidence())).append("\"")
                    .append('}');
        }
        out.append("]}");
        return out.toString();
    }

    /**
     * Fixes the status to "ready", the exact value that readyCount and both renderers test for.
     */
    private static WhisperMvpItem done(String id, String title, String evidence) {
        return new WhisperMvpItem(id, title, "ready", evidence);
    }

    private static WhisperMvpItem todo(String id, String title, String evidence) {
        return new WhisperMvpItem(id, title, "planned", evidence);
    }
}
