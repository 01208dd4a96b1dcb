/*
 * Keeps the workspace app definitions, keyed by app id in registration order, and offers a preset
 * catalogue of ten apps. It supports lookup by normalized id and permission-filtered listing and
 * search. Registration order is what all() returns, and WorkspaceIntentMapper scans all() and
 * takes the first match, so order decides ties there. visibleTo and search share one permission
 * rule and one category-then-name ordering. find only hits keys equal to the trimmed, lower-cased
 * query, so lookups succeed only for definitions whose id() is already in that form.
 */
package io.melsaren.runtime.workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class WorkspaceAppRegistry {
    /**
     * LinkedHashMap keeps registration order. Re-registering an id replaces the value but keeps
     * the id's original position.
     */
    private final Map<String, WorkspaceAppDefinition> apps = new LinkedHashMap<>();

    public static WorkspaceAppRegistry empty() {
        return new WorkspaceAppRegistry();
    }

    /**
     * Builds a fresh registry on every call. Each of the ten apps needs exactly one "<id>.read"
     * permission, so a caller granted "orders.read" alone sees only Orders.
     */
    public static WorkspaceAppRegistry enterpriseDefaults() {
        return empty()
                .register(WorkspaceAppDefinition.app("users", "Users").icon("group").category("Directory")
                        .permissions("users.read").routes("/users").idelVerbs("user.open", "user.search", "user.invite")
                        .widgets("Active operators", "Pending invites").keywords("people", "accounts", "team").build())
                .register(WorkspaceAppDefinition.app("roles", "Roles").icon("admin_panel_settings").category("Security")
                        .permissions("roles.read").routes("/roles").idelVerbs("role.open", "role.assign", "role.audit")
                        .widgets("Policy drift", "Approval matrix").keywords("permissions", "access", "policy").build())
                .register(WorkspaceAppDefinition.app("products", "Products").icon("inventory_2").category("Commerce")
                        .permissions("products.read").routes("/products").idelVerbs("product.open", "product.search", "product.update")
                        .widgets("Catalog health", "Low stock").keywords("catalog", "sku", "stock").build())
                .register(WorkspaceAppDefinition.app("orders", "Orders").icon("receipt_long").category("Commerce")
                        .permissions("orders.read").routes("/orders").idelVerbs("order.open", "order.search", "order.fulfill")
                        .widgets("Pending approvals", "Failed payments").keywords("sales", "payments", "approvals").build())
                .register(WorkspaceAppDefinition.app("invoices", "Invoices").icon("request_quote").category("Finance")
                        .permissions("invoices.read").routes("/invoices").idelVerbs("invoice.open", "invoice.create", "invoice.send")
                        .widgets("Draft invoices", "Overdue").keywords("billing", "customer", "payment").build())
                .register(WorkspaceAppDefinition.app("tasks", "Tasks").icon("task_alt").category("Operations")
                        .permissions("tasks.read").routes("/tasks").idelVerbs("task.open", "task.create", "task.search")
                        .widgets("Pending approvals", "Blocked work").keywords("approval", "team", "todo").build())
                .register(WorkspaceAppDefinition.app("reports", "Reports").icon("query_stats").category("Intelligence")
                        .permissions("reports.read").routes("/reports").idelVerbs("report.open", "report.generate", "report.query")
                        .widgets("Monthly pack", "Anomaly queue").keywords("analytics", "failed payments", "monthly").build())
                .register(WorkspaceAppDefinition.app("openlogs", "OpenLogs").icon("manage_search").category("Evidence")
                        .permissions("openlogs.read").routes("/openlogs").idelVerbs("openlog.search", "openlog.explain")
                        .widgets("Evidence timeline", "Failed execution").keywords("logs", "audit", "tps", "trace").build())
                .register(WorkspaceAppDefinition.app("assistant", "AI Assistant").icon("auto_awesome").category("AI")
                        .permissions("assistant.read").routes("/assistant").idelVerbs("assistant.ask", "assistant.plan", "assistant.summarize")
                        .widgets("Planner", "Screen-aware help").keywords("ai", "intent", "summary").build())
                .register(WorkspaceAppDefinition.app("settings", "Settings").icon("tune").category("System")
                        .permissions("settings.read").routes("/settings").idelVerbs("setting.open", "setting.update")
                        .widgets("Workspace layout", "Language and RTL").keywords("preferences", "theme", "workspace").build());
    }

    /**
     * A later definition with the same id silently replaces the earlier one. Returns this so
     * registrations can be chained, as enterpriseDefaults does.
     */
    public WorkspaceAppRegistry register(WorkspaceAppDefinition app) {
        apps.put(app.id(), app);
        return this;
    }

    /**
     * Returns an unmodifiable snapshot in registration order; later register calls do not change
     * it.
     */
    public List<WorkspaceAppDefinition> all() {
        return List.copyOf(apps.values());
    }

    public Optional<WorkspaceAppDefinition> find(String appId) {
        // Trims and lower-cases the id so that, for example, " Orders " finds "orders". A null id
        // is looked up as the empty string.
        String normalized = appId == null ? "" : appId.trim().toLowerCase();
        return Optional.ofNullable(apps.get(normalized));
    }

    /**
     * The message quotes the id as passed, not the normalized form.
     */
    public WorkspaceAppDefinition require(String appId) {
        return find(appId).orElseThrow(() -> new IllegalArgumentException("Unknown workspace app: " + appId));
    }

    /**
     * An app with no permissions is visible to everyone; otherwise every one of its permissions
     * must be granted. A null set counts as no grants. Sorting by category then name puts, for
     * example, "AI Assistant" (AI) before the Commerce apps, and among those "Orders" before
     * "Products".
     */
    public List<WorkspaceAppDefinition> visibleTo(Set<String> grantedPermissions) {
        Set<String> safePermissions = grantedPermissions == null ? Set.of() : grantedPermissions;
        return apps.values().stream()
                .filter(app -> app.permissions().isEmpty() || safePermissions.containsAll(app.permissions()))
                .sorted(Comparator.comparing(WorkspaceAppDefinition::category).thenComparing(WorkspaceAppDefinition::name))
                .toList();
    }

    /**
     * Filters the already permission-checked and sorted list, so results keep the category/name
     * order. Matching is left to WorkspaceAppDefinition.matches.
     */
    public List<WorkspaceAppDefinition> search(String query, Set<String> grantedPermissions) {
        List<WorkspaceAppDefinition> matches = new ArrayList<>();
        for (WorkspaceAppDefinition app : visibleTo(grantedPermissions)) {
            if (app.matches(query)) {
                matches.add(app);
            }
        }
        return List.copyOf(matches);
    }
}
