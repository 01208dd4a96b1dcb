/*
 * Turns a free-text command into a WorkspaceIntentPlan by testing fixed patterns in order, and the
 * first match wins. The order is: an "open <app>" prefix, an exact app id or name, the
 * create-invoice and create-task prefixes, key phrases, then an assistant.interpret fallback. Each
 * plan carries the raw command, an intent name, a target app id, a label, a text block built by
 * idel(), the open mode, two flags and one timestamp taken at the start. Only the monthly report
 * and fallback plans set the first flag, and only dangerous fallbacks set the second.
 */
package io.melsaren.runtime.workspace;

import io.melsaren.runtime.tps.MelsarenTps;

import java.util.Locale;

public final class WorkspaceIntentMapper {
    private final WorkspaceAppRegistry registry;

    public WorkspaceIntentMapper(WorkspaceAppRegistry registry) {
        // A null registry falls back to the preset catalogue.
        this.registry = registry == null ? WorkspaceAppRegistry.enterpriseDefaults() : registry;
    }

    public WorkspaceIntentPlan plan(String raw) {
        return plan(raw, WorkspaceOpenMode.FLOATING_CARD);
    }

    /**
     * Pattern order matters. "pending approvals and failed payments" becomes a task search because
     * that check comes first. A command that is exactly an app name opens it before any other
     * check runs.
     */
    public WorkspaceIntentPlan plan(String raw, WorkspaceOpenMode preferredOpenMode) {
        String command = raw == null ? "" : raw.trim();
        if (command.isBlank()) {
            throw new IllegalArgumentException("Workspace intent command is required");
        }
        WorkspaceOpenMode mode = preferredOpenMode == null ? WorkspaceOpenMode.FLOATING_CARD : preferredOpenMode;
        String lower = command.toLowerCase(Locale.ROOT);
        // Captured once so the plan and the events logged about it share the same timestamp.
        String tps = MelsarenTps.now();

        // The prefix needs a trailing space. A bare "open" is trimmed to "open", misses this
        // branch and the app loop, and ends in the fallback. The app name is cut from the original
        // command, so its case is kept.
        if (lower.startsWith("open ")) {
            WorkspaceAppDefinition app = resolveApp(command.substring("open ".length()));
            return openPlan(command, app, mode, tps);
        }
        for (WorkspaceAppDefinition app : registry.all()) {
            // Exact, case-insensitive match on id or display name. "ai assistant" matches the app
            // named "AI Assistant".
            if (lower.equals(app.id()) || lower.equals(app.name().toLowerCase(Locale.ROOT))) {
                return openPlan(command, app, mode, tps);
            }
        }
        if (lower.startsWith("create invoice for ")) {
            // The command is trimmed and ends in a non-space character, so the text after the
            // prefix is never empty. It keeps the user's original case.
            String customer = command.substring("create invoice for ".length()).trim();
            return new WorkspaceIntentPlan(command, "invoice.create", "invoices", "Create draft invoice",
                    idel("invoice.create", "customer", customer, "status", "draft"), mode, false, false, tps);
        }
        if (lower.startsWith("create task for ")) {
            String owner = command.substring("create task for ".length()).trim();
            return new WorkspaceIntentPlan(command, "task.create", "tasks", "Create task",
                    idel("task.create", "assignee", owner, "status", "draft"), mode, false, false, tps);
        }
        if (lower.contains("pending approvals")) {
            return new WorkspaceIntentPlan(command, "task.search", "tasks", "Show pending approvals",
                    idel("task.search", "status", "pending_approval", "view", "approvals"), mode, false, false, tps);
        }
        if (lower.contains("failed payments")) {
            // The range is "yesterday" only when the command says so; otherwise it is "recent".
            return new WorkspaceIntentPlan(command, "report.query", "reports", "Find failed payments",
                    idel("report.query", "metric", "failed_payments", "range", lower.contains("yesterday") ? "yesterday" : "recent"), mode, false, false, tps);
        }
        if (lower.contains("monthly report")) {
            return new WorkspaceIntentPlan(command, "report.generate", "reports", "Generate monthly report",
                    idel("report.generate", "period", "current_month", "format", "workspace_card"), mode, true, false, tps);
        }
        // These verbs mark the fallback as sensitive. "refund order 42" becomes
        // assistant.interpret with mode "strict", the label "Review sensitive intent" and both
        // flags true.
        boolean dangerous = lower.startsWith("delete ") || lower.startsWith("refund ") || lower.startsWith("pay ")
                || lower.startsWith("approve ") || lower.startsWith("disable ");
        return new WorkspaceIntentPlan(command, "assistant.interpret", "assistant", dangerous ? "Review sensitive intent" : "Interpret intent",
                idel("assistant.interpret", "command", command, "mode", dangerous ? "strict" : "free"), mode, true, dangerous, tps);
    }

    /**
     * Lookup runs in three stages: exact id through registry.find (trimmed and lower-cased), then
     * a case-insensitive display name, then the first app in registration order whose matches()
     * accepts the query. "open AI Assistant" fails the id lookup but matches the name. If no stage
     * matches, it throws.
     */
    private WorkspaceAppDefinition resolveApp(String value) {
        String query = value == null ? "" : value.trim();
        return registry.find(query)
                .or(() -> registry.all().stream().filter(app -> app.name().equalsIgnoreCase(query)).findFirst())
                .or(() -> registry.all().stream().filter(app -> app.matches(query)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("Unknown workspace app in command: " + value));
    }

    private static WorkspaceIntentPlan openPlan(String raw, WorkspaceAppDefinition app, WorkspaceOpenMode mode, String tps) {
        return new WorkspaceIntentPlan(raw, "app.open", app.id(), "Open " + app.name(),
                idel("app.open", "app", app.id(), "mode", mode.id()), mode, false, false, tps);
    }

    /**
     * keyValues alternate key and value and must have even length, or keyValues[i + 1] throws
     * ArrayIndexOutOfBoundsException. Values are quoted and escaped; keys are written as given.
     * ("app.open", "app", "orders", "mode", m) yields "intent app.open {", then "  app =
     * \"orders\"" and "  mode = \"m\"" on their own lines, then "}".
     */
    private static String idel(String intent, String... keyValues) {
        StringBuilder out = new StringBuilder("intent ").append(intent).append(" {\n");
        for (int i = 0; i < keyValues.length; i += 2) {
            out.append("  ").append(keyValues[i]).append(" = \"").append(escapeIdel(keyValues[i + 1])).append("\"\n");
        }
        return out.append('}').toString();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. a"b becomes a\"b, and null becomes empty.
     */
    private static String escapeIdel(String value) {
        return (value == null ? "" : value).replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
