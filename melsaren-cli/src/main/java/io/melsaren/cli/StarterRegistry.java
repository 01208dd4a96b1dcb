/*
 * Holds a fixed, ordered catalogue of scaffolding starters, keyed by id, that callers look up with
 * get or list with all. A static block fills the shared map with the built-in entries when the
 * class loads. Each entry is a Starter record naming its pages, component names, module names,
 * plugin names and a preset string. Page.of derives a route from a page class name, while most
 * entries spell their routes out by hand, including parameterised ones such as /posts/:slug.
 */
package io.melsaren.cli;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in starter catalogues.
 * Each starter describes the pages, components, modules, and plugins to scaffold.
 */
public final class StarterRegistry {
    /**
     * No instances are made; every member is static and the catalogue lives in the shared map
     * below.
     */
    private StarterRegistry() {}

    /** A starter template descriptor. */
    public record Starter(
            String id,
            String summary,
            List<Page> pages,
            List<String> components,
            List<String> modules,
            List<String> plugins,
            String preset
    ) {}

    /** A page entry in a starter. */
    public record Page(String name, String route) {
        /**
         * Builds a page whose route comes from its name: a trailing Page suffix is dropped, the
         * rest is passed through NameStyle.kebab, and a leading slash is added. For AboutPage the
         * base is About, so the route is / followed by NameStyle.kebab("About").
         */
        public static Page of(String name) {
            // The suffix check is case-sensitive, and 4 is the length of Page. A name without the
            // suffix, such as Home, is used whole.
            String base = name.endsWith("Page") ? name.substring(0, name.length() - 4) : name;
            return new Page(name, "/" + NameStyle.kebab(base));
        }
    }

    /**
     * This field must stay declared above the static block, because static initialisers run in
     * source order and it would still be null when register runs. LinkedHashMap keeps registration
     * order for all(). Putting an existing id again replaces the value but keeps the key in its
     * original position.
     */
    private static final Map<String, Starter> STARTERS = new LinkedHashMap<>();

    static {
        // Only this entry derives its route through Page.of; every other page below is given an
        // explicit route.
        register(new Starter("basic", "Minimal home + about pages.",
                List.of(Page.of("AboutPage")),
                List.of(),
                List.of(),
                List.of(),
                "material"));
        // Any list may be empty. This starter lists no pages, components or modules, only plugin
        // names.
        register(new Starter("startup", "Startup landing app with product, traction, pricing, contact, and investor-ready sections.",
                List.of(),
                List.of(),
                List.of(),
                List.of("platform", "network", "clipboard", "share"),
                "material"));
        register(new Starter("dashboard", "Admin shell with side-nav, dashboard widgets, users + settings pages.",
                List.of(new Page("DashboardPage", "/dashboard"),
                        new Page("UsersPage",     "/users"),
                        new Page("SettingsPage",  "/settings")),
                List.of("StatCard", "ActivityFeed"),
                List.of("billing"),
                List.of("platform", "network", "clipboard"),
                "material"));
        register(new Starter("blog", "Static blog with posts list and post detail.",
                List.of(new Page("PostsPage",  "/posts"),
                        new Page("PostDetailPage", "/posts/:slug")),
                List.of("PostCard"),
                List.of(),
                List.of("share", "clipboard"),
                "material"));
        register(new Starter("docs", "Documentation site with sidebar nav and API pages.",
                List.of(new Page("GuidePage", "/guide"),
                        new Page("ApiPage", "/api")),
                List.of("DocSidebar"),
                List.of(),
                List.of("clipboard"),
                "material"));
        // The last argument is the preset. This entry and the next two use enterprise; every other
        // entry uses material.
        register(new Starter("enterprise", "Enterprise shell with auth, settings, and audit pages.",
                List.of(new Page("DashboardPage", "/dashboard"),
                        new Page("AuditPage", "/audit"),
                        new Page("SettingsPage", "/settings")),
                List.of("StatCard"),
                List.of("auth", "billing"),
                List.of("platform", "network", "clipboard", "secure-storage"),
                "enterprise"));
        // Ids are the map keys, so a later register call with the id studio would replace this
        // entry in place. Routes may carry parameters, as in /customers/:id.
        register(new Starter("studio", "Melsaren Studio command center with rich analytics, product ops, and native plugin workflows.",
                List.of(new Page("AnalyticsPage", "/analytics"),
                        new Page("CustomersPage", "/customers"),
                        new Page("CustomerDetailPage", "/customers/:id"),
                        new Page("BillingPage", "/billing"),
                        new Page("TeamPage", "/team"),
                        new Page("IntegrationsPage", "/integrations"),
                        new Page("AuditPage", "/audit"),
                        new Page("SettingsPage", "/settings"),
                        new Page("LoginPage", "/login")),
                List.of("AppShell", "SideNav", "TopBar", "Breadcrumbs", "CommandPalette", "UserMenu",
                        "NotificationsDrawer", "ThemeSwitcher", "StatCard", "LineChartCard", "DataTable",
                        "EmptyState", "KbdHint", "ActivityFeed"),
                List.of("auth", "billing", "customers", "team", "audit", "notifications"),
                List.of("platform", "device", "network", "clipboard", "share", "secure-storage",
                        "filesystem", "local-notifications", "haptics", "status-bar", "system-bars",
                        "splash-screen"),
                "enterprise"));
        // Page class names and routes need not match: WorkspaceSettingsPage is served at /settings
        // and OpenLogsPage at /openlogs.
        register(new Starter("workspace", "Intent-first web workspace launcher for enterprise apps, cards, IDEL previews, TPS and OpenLogs.",
                List.of(new Page("UsersPage", "/users"),
                        new Page("RolesPage", "/roles"),
                        new Page("ProductsPage", "/products"),
                        new Page("OrdersPage", "/orders"),
                        new Page("InvoicesPage", "/invoices"),
                        new Page("TasksPage", "/tasks"),
                        new Page("ReportsPage", "/reports"),
                        new Page("OpenLogsPage", "/openlogs"),
                        new Page("AssistantPage", "/assistant"),
                        new Page("WorkspaceSettingsPage", "/settings")),
                List.of(),
                List.of("workspace", "users", "roles", "tasks", "audit"),
                List.of("platform", "network", "clipboard", "secure-storage"),
                "enterprise"));
        register(new Starter("native-overlays", "Progressive Native app with app-owned SDK delegate overlays for Android, iOS, desktop, Ubuntu Touch, and Windows mobile-style targets.",
                List.of(),
                List.of(),
                List.of(),
                List.of("platform", "media", "media-capture", "filesystem", "haptics", "network"),
                "material"));
    }

    /** Registers a starter template, replacing any with the same id. */
    public static void register(Starter s) { STARTERS.put(s.id(), s); }

    /** Returns the starter with the given id, or null. */
    public static Starter get(String id) { return STARTERS.get(id); }

    /** Returns an unmodifiable copy of all registered starters. */
    public static Map<String, Starter> all() {
        // Returns an unmodifiable snapshot. Later register calls do not show up in it, and it
        // iterates in registration order.
        return Collections.unmodifiableMap(new LinkedHashMap<>(STARTERS));
    }
}
