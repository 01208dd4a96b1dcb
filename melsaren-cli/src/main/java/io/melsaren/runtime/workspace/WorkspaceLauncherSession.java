/*
 * Stateful front end for one actor's workspace. It holds the current layout and replaces it with
 * each new immutable layout, checks app ids against the registry, and delegates command planning
 * to WorkspaceIntentMapper. It appends an OpenLog event for each step. A command flows through
 * planIntent, which logs two events, then executeIntent. That call either stops with a blocked
 * result when confirmation is needed, or logs validation, opens the app for app.open plans and
 * logs execution.
 */
package io.melsaren.runtime.workspace;

import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.tps.MelsarenTps;

public final class WorkspaceLauncherSession {
    /**
     * Fixed app id written on every event. The workspace app concerned goes separately into the
     * details as workspaceAppId.
     */
    public static final String OPENLOGS_APP_ID = "dev.melsaren.workspace";

    private final WorkspaceAppRegistry registry;
    private final WorkspaceIntentMapper intentMapper;
    private final OpenLogWriter openLogs;
    private final String actor;
    /**
     * The only mutable field; each layout-changing call reassigns it to the layout returned by
     * WorkspaceLayout.
     */
    private WorkspaceLayout layout;

    private WorkspaceLauncherSession(
            WorkspaceAppRegistry registry,
            OpenLogWriter openLogs,
            String actor,
            WorkspaceLayout layout) {
        // The mapper is built on this same registry, so apps it plans for pass the require checks
        // in executeIntent.
        this.registry = registry == null ? WorkspaceAppRegistry.enterpriseDefaults() : registry;
        this.intentMapper = new WorkspaceIntentMapper(this.registry);
        // Without a writer, a no-op writer is used, so the log calls below need no null checks.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
        this.actor = normalizeActor(actor);
        this.layout = layout == null ? WorkspaceLayout.empty() : layout;
    }

    public static WorkspaceLauncherSession create(WorkspaceAppRegistry registry, OpenLogWriter openLogs, String actor) {
        return new WorkspaceLauncherSession(registry, openLogs, actor, WorkspaceLayout.empty());
    }

    public WorkspaceAppRegistry registry() {
        return registry;
    }

    public WorkspaceLayout layout() {
        return layout;
    }

    public WorkspaceLayout pinToDock(String appId) {
        // Validates first, so an unknown id throws before the layout or the log changes.
        registry.require(appId);
        layout = layout.pinToDock(appId);
        // No timestamp is passed here, unlike openApp and the intent events.
        log("workspace.app.pinned", appId, "", "pinned", OpenLogEvent.jsonDetails("workspaceAppId", appId));
        return layout;
    }

    public WorkspaceLayout favorite(String appId) {
        registry.require(appId);
        layout = layout.favorite(appId);
        log("workspace.app.favorited", appId, "", "favorited", OpenLogEvent.jsonDetails("workspaceAppId", appId));
        return layout;
    }

    public WorkspaceCard openApp(String appId, WorkspaceOpenMode mode) {
        WorkspaceAppDefinition app = registry.require(appId);
        // One timestamp is shared by the new card and its log event.
        String tps = MelsarenTps.now();
        layout = layout.open(app.id(), mode, tps);
        // layout.open gives the new ACTIVE card the highest z-index (max + 1), and activeCards
        // sorts ascending, so the last entry is the card just opened.
        WorkspaceCard card = layout.activeCards().get(layout.activeCards().size() - 1);
        log("workspace.app.opened", app.id(), tps, "opened", OpenLogEvent.jsonDetails(
                "workspaceAppId", app.id(),
                "mode", card.mode().id(),
                "cardId", card.id()));
        return card;
    }

    public WorkspaceIntentPlan planIntent(String command) {
        // A blank command throws inside the mapper before anything is logged.
        WorkspaceIntentPlan plan = intentMapper.plan(command);
        log("workspace.intent.logged", plan.appId(), plan.tps(), "planned", OpenLogEvent.jsonDetails(
                "workspaceAppId", plan.appId(),
                "intent", plan.intent(),
                "command", plan.raw()));
        log("workspace.idel.previewed", plan.appId(), plan.tps(), "previewed", OpenLogEvent.jsonDetails(
                "workspaceAppId", plan.appId(),
                "intent", plan.intent(),
                "idel", plan.idel()));
        return plan;
    }

    public WorkspaceIntentExecution executeIntent(WorkspaceIntentPlan plan, boolean confirmed) {
        if (plan == null) {
            throw new IllegalArgumentException("Workspace intent plan is required");
        }
        // A plan with a blank app id skips the check; otherwise an unknown app throws before any
        // event is logged.
        if (!plan.appId().isBlank()) {
            registry.require(plan.appId());
        }
        // Returns after logging the blocked event, with no layout change; the caller must resubmit
        // the plan with confirmed set to true.
        if (plan.requiresConfirmation() && !confirmed) {
            log("workspace.intent.blocked", plan.appId(), plan.tps(), "confirmation_required", OpenLogEvent.jsonDetails(
                    "workspaceAppId", plan.appId(),
                    "intent", plan.intent(),
                    "dangerous", Boolean.toString(plan.dangerous())));
            return WorkspaceIntentExecution.blocked(plan, "confirmation_required", "Intent requires confirmation before execution.");
        }
        log("workspace.idel.validated", plan.appId(), plan.tps(), "valid", OpenLogEvent.jsonDetails(
                "workspaceAppId", plan.appId(),
                "intent", plan.intent()));
        // Only app.open changes the layout here, through openApp, which logs its own opened event.
        // A successful open therefore logs validated, opened and executed, in that order. Other
        // intents are logged and reported as executed without further effect.
        if ("app.open".equals(plan.intent())) {
            openApp(plan.appId(), plan.openMode());
        }
        log("workspace.intent.executed", plan.appId(), plan.tps(), "executed", OpenLogEvent.jsonDetails(
                "workspaceAppId", plan.appId(),
                "intent", plan.intent(),
                "action", plan.action()));
        return WorkspaceIntentExecution.executed(plan, "Intent executed through the workspace launcher pipeline.");
    }

    /**
     * Every event carries this session's actor and OPENLOGS_APP_ID. Details fall back to a
     * workspaceAppId object when empty.
     */
    private void log(String type, String workspaceAppId, String tps, String result, String detailsJson) {
        openLogs.append(OpenLogEvent.create(type, OPENLOGS_APP_ID, "", tps, actor, result, ensureWorkspaceDetails(workspaceAppId, detailsJson)));
    }

    private static String ensureWorkspaceDetails(String workspaceAppId, String detailsJson) {
        // Null or blank details with app id "orders" become jsonDetails("workspaceAppId",
        // "orders"). Non-empty details pass through trimmed.
        String normalized = detailsJson == null || detailsJson.isBlank() ? "{}" : detailsJson.trim();
        if ("{}".equals(normalized) && workspaceAppId != null && !workspaceAppId.isBlank()) {
            return OpenLogEvent.jsonDetails("workspaceAppId", workspaceAppId);
        }
        return normalized;
    }

    private static String normalizeActor(String value) {
        String normalized = value == null ? "" : value.trim();
        // A blank or null actor is logged as "~workspace".
        return normalized.isBlank() ? "~workspace" : normalized;
    }
}
