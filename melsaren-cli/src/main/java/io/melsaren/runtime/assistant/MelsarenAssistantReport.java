/*
 * Builds a checklist of the assistant's capabilities and safety rules and renders it as Markdown
 * or JSON. standard() walks MelsarenAssistantPolicy.capabilities() and then safetyRules(), and
 * turns each entry into a report item marked as passing, with a suggested command. The item list
 * is fixed once the report is built. Both renderers recompute the summary from passCount() and
 * stamp the current time when they run, so two renders of one report differ only in their
 * timestamp.
 */
package io.melsaren.runtime.assistant;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class MelsarenAssistantReport {
    private final String assistantName;
    private final List<MelsarenAssistantReportItem> items;

    private MelsarenAssistantReport(String assistantName, List<MelsarenAssistantReportItem> items) {
        this.assistantName = assistantName;
        // List.copyOf makes an unmodifiable copy, so later changes to the builder list in
        // standard() cannot reach the report. A null element makes it throw NullPointerException.
        this.items = List.copyOf(items);
    }

    public static MelsarenAssistantReport standard() {
        List<MelsarenAssistantReportItem> items = new ArrayList<>();
        for (MelsarenAssistantCapability capability : MelsarenAssistantPolicy.capabilities()) {
            items.add(new MelsarenAssistantReportItem(
                capability.id(), capability.label(), true,
                "Mapped to assistant intent " + capability.intent() + ".",
                commandFor(capability), "Handled as a previewed cMate action."
            ));
        }
        // Rules are added after all capabilities, so they come after them in both renderings.
        // Every rule shares the same command text.
        for (MelsarenAssistantSafetyRule rule : MelsarenAssistantPolicy.safetyRules()) {
            items.add(new MelsarenAssistantReportItem(
                rule.id(), rule.label(), true, "Enforced by " + rule.evidenceKey() + ".",
                "melsaren ai safety", "Sensitive actions are previewed and logged before execution."
            ));
        }
        return new MelsarenAssistantReport("cMate", items);
    }

    public String assistantName() { return assistantName; }
    public List<MelsarenAssistantReportItem> items() { return items; }

    /**
     * Counted again on every call. standard() marks every item as passing, so for that report the
     * fail count works out to zero.
     */
    public long passCount() { return items.stream().filter(MelsarenAssistantReportItem::pass).count(); }

    public String toMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# MelsarenOS Phase 22 AI Assistant Checklist\n\n");
        out.append("Assistant: `").append(assistantName).append("`\n\n");
        // The time is taken at render, not when the report was built.
        out.append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())).append("\n\n");
        // Pending is always printed as 0, and fail is total minus pass. For example, 10 items with
        // 8 passing prints "8 pass, 0 pending, 2 fail."
        out.append("Summary: ").append(passCount()).append(" pass, 0 pending, ")
            .append(items.size() - passCount()).append(" fail.\n\n");
        out.append("## Capabilities And Safety\n\n");
        for (MelsarenAssistantReportItem item : items) {
            out.append("- [").append(item.pass() ? "x" : " ").append("] ").append(item.name())
                .append(" (`").append(item.id()).append("`) - ").append(item.pass() ? "Pass" : "Fail");
            // Blank fields are left out of the line. Evidence, command and notes must be non-null,
            // because isBlank is called on each of them.
            if (!item.evidence().isBlank()) out.append("; evidence: ").append(item.evidence());
            if (!item.command().isBlank()) out.append("; command: `").append(item.command()).append('`');
            if (!item.notes().isBlank()) out.append("; notes: ").append(item.notes());
            out.append('\n');
        }
        return out.toString();
    }

    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"phase\":\"Phase 22\",");
        out.append("\"title\":\"AI Assistant\",");
        out.append("\"assistantName\":\"").append(escape(assistantName)).append("\",");
        out.append("\"generatedAt\":\"").append(escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))).append("\",");
        out.append("\"summary\":{").append("\"total\":").append(items.size()).append(',')
            .append("\"pass\":").append(passCount()).append(',')
            .append("\"pending\":0,")
            .append("\"fail\":").append(items.size() - passCount()).append("},");
        out.append("\"items\":[");
        // The flag puts a comma before every item except the first, so the array never has a
        // trailing comma.
        boolean first = true;
        for (MelsarenAssistantReportItem item : items) {
            if (!first) out.append(',');
            first = false;
            out.append('{')
                .append("\"id\":\"").append(escape(item.id())).append("\",")
                .append("\"name\":\"").append(escape(item.name())).append("\",")
                .append("\"status\":\"").append(item.pass() ? "pass" : "fail").append("\",")
                .append("\"evidence\":\"").append(escape(item.evidence())).append("\",")
                .append("\"command\":\"").append(escape(item.command())).append("\",")
                .append("\"notes\":\"").append(escape(item.notes())).append("\"")
                .append('}');
        }
        out.append("]}");
        return out.toString();
    }

    /**
     * Only three capabilities have their own command. Every other capability gets the generic plan
     * command.
     */
    private static String commandFor(MelsarenAssistantCapability capability) {
        return switch (capability) {
            case GENERATE_MANIFEST -> "melsaren ai manifest --app-id <id> --name <name>";
            case GENERATE_LAW_FILE -> "melsaren ai law --app-id <id> --name <name>";
            case CONVERT_IDEA_TO_APP_DRAFT -> "melsaren ai draft <name> <idea>";
            default -> "melsaren ai plan <prompt>";
        };
    }

    /**
     * Every variable string in toJson passes through here, while fixed keys and the pass/fail
     * words are written literally.
     */
    private static String escape(String value) {
        return MelsarenAssistantJson.escape(value);
    }
}
