package io.melsaren.core;

import io.melsaren.router.RouteGuard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** Container for injected services, boot modules, and routes. */
public final class MelsarenApp {

    private final String name;
    /**
     * Keyed by the exact Class passed to provide(), so a lookup by a supertype or interface won't
     * find a subtype registration. Providing the same type again replaces the instance.
     */
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();
    /**
     * Insertion order matters: resolveRoute returns the first exact match, so a later route with
     * the same path is never reached.
     */
    private final List<Route> routes = new ArrayList<>();
    private final List<NavigationGuard> beforeEachGuards = new ArrayList<>();
    private final List<BiConsumer<Composables.RouteContext, Composables.RouteContext>> afterEachHooks = new ArrayList<>();
    /**
     * Keeps enable order for enabledModules() and toString. Enabling a module twice has no effect.
     */
    private final Set<String> enabledModules = new LinkedHashSet<>();
    private Route notFoundRoute;

    private MelsarenApp(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public static MelsarenApp create(String name) {
        return new MelsarenApp(name);
    }

    public String name() {
        return name;
    }

    /** Registers a service instance by type. */
    public <T> MelsarenApp provide(Class<T> type, T instance) {
        providers.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(instance, "instance"));
        return this;
    }

    /** Resolves a previously-registered service. */
    public <T> Optional<T> get(Class<T> type) {
        Objects.requireNonNull(type, "type");
        Object value = providers.get(type);
        // The cast only fails if something was stored under this key that isn't a T; provide()
        // ties the key and instance types together.
        return value == null ? Optional.empty() : Optional.of(type.cast(value));
    }

    /** Resolves a service or fails if it is missing. */
    public <T> T require(Class<T> type) {
        // Missing providers fail fast here with the type's full name, unlike get(), which returns
        // empty.
        return get(type).orElseThrow(() -> new IllegalStateException("Missing Melsaren provider: " + type.getName()));
    }

    /** Runs a boot module against this app. */
    public MelsarenApp boot(MelsarenBoot boot) {
        // The boot module runs at once, on the caller's thread, before this method returns.
        Objects.requireNonNull(boot, "boot").boot(this);
        return this;
    }

    /** Adds a route. */
    public MelsarenApp route(String path, Class<?> page) {
        routes.add(new Route(normalizePath(path), Objects.requireNonNull(page, "page")));
        return this;
    }

    /** Adds a route protected by [RouteGuard]s. */
    public MelsarenApp route(String path, Class<?> page, RouteGuard... guards) {
        // Module "" means the route belongs to no feature module. A null guards array, or null
        // entries in it, are dropped.
        routes.add(new Route(normalizePath(path), Objects.requireNonNull(page, "page"), "", "", guardList(guards)));
        return this;
    }

    /** Adds a route with an explicit layout page. */
    public MelsarenApp route(String path, Class<?> page, String layout) {
        // A null layout is stored as "".
        routes.add(new Route(normalizePath(path), Objects.requireNonNull(page, "page"), "", Objects.requireNonNullElse(layout, "")));
        return this;
    }

    /** Adds a guarded route with an explicit layout page. */
    public MelsarenApp route(String path, Class<?> page, String layout, RouteGuard... guards) {
        routes.add(new Route(normalizePath(path), Objects.requireNonNull(page, "page"), "",
                Objects.requireNonNullElse(layout, ""), guardList(guards)));
        return this;
    }

    /** Adds a route with explicit layout and keep-alive retention. */
    public MelsarenApp route(String path, Class<?> page, String layout, boolean keepAlive) {
        routes.add(new Route(
                normalizePath(path),
                Objects.requireNonNull(page, "page"),
                "",
                Objects.requireNonNullElse(layout, ""),
                guardList(),
                keepAlive));
        return this;
    }

    /** Adds a guarded route with explicit layout and keep-alive retention. */
    public MelsarenApp route(String path, Class<?> page, String layout, boolean keepAlive, RouteGuard... guards) {
        routes.add(new Route(
                normalizePath(path),
                Objects.requireNonNull(page, "page"),
                "",
                Objects.requireNonNullElse(layout, ""),
                guardList(guards),
                keepAlive));
        return this;
    }

    /** Adds a route owned by a feature module. */
    public MelsarenApp moduleRoute(String module, String path, Class<?> page) {
        routes.add(new Route(normalizePath(path), Objects.requireNonNull(page, "page"), Objects.requireNonNull(module, "module")));
        return this;
    }

    /** Adds a type-safe route owned by a feature module. */
    public MelsarenApp moduleRoute(ModuleId module, String path, Class<?> page) {
        return moduleRoute(Objects.requireNonNull(module, "module").value(), path, page);
    }

    /** Adds a route owned by a feature module and rendered inside a layout. */
    public MelsarenApp moduleRoute(String module, String path, Class<?> page, String layout) {
        routes.add(new Route(
                normalizePath(path),
                Objects.requireNonNull(page, "page"),
                Objects.requireNonNull(module, "module"),
                Objects.requireNonNullElse(layout, "")));
        return this;
    }

    /** Adds a type-safe layout route owned by a feature module. */
    public MelsarenApp moduleRoute(ModuleId module, String path, Class<?> page, String layout) {
        return moduleRoute(Objects.requireNonNull(module, "module").value(), path, page, layout);
    }

    /**
     * Installs Java feature-module contributions from an explicit list and runtime
     * context. No dynamic code loading is involved. Modules that survive capability
     * admission are set up, their routes installed and they are enabled on the app;
     * the returned composition carries the active modules, routes, missing
     * capabilities, and navigation.
     */
    public ModuleComposition installModules(List<MelsarenFeatureModule> modules, ModuleRuntimeContext context) {
        return ModuleRuntime.create(modules).install(this, context);
    }

    /** Sets the registered Not Found page. */
    public MelsarenApp notFound(Class<?> page) {
        // The not-found route is not added to routes, so it is reached only through resolveRoute's
        // fallback. Calling this again replaces it.
        notFoundRoute = new Route("/404", Objects.requireNonNull(page, "page"));
        return this;
    }

    /** Adds a navigation guard checked before every route change. */
    public MelsarenApp beforeEach(NavigationGuard guard) {
        beforeEachGuards.add(Objects.requireNonNull(guard, "guard"));
        return this;
    }

    /** Adds an after-navigation hook. */
    public MelsarenApp afterEach(BiConsumer<Composables.RouteContext, Composables.RouteContext> hook) {
        afterEachHooks.add(Objects.requireNonNull(hook, "hook"));
        return this;
    }

    /** Immutable view of registered navigation guards. */
    public List<NavigationGuard> beforeEachGuards() {
        return Collections.unmodifiableList(beforeEachGuards);
    }

    /** Immutable view of registered after-navigation hooks. */
    public List<BiConsumer<Composables.RouteContext, Composables.RouteContext>> afterEachHooks() {
        return Collections.unmodifiableList(afterEachHooks);
    }

    /** Immutable view of registered routes. */
    public List<Route> routes() {
        return Collections.unmodifiableList(routes);
    }

    /** Registered Not Found route, if any. */
    public Optional<Route> notFoundRoute() {
        return Optional.ofNullable(notFoundRoute);
    }

    /** Resolves a route by exact path, falling back to Not Found when registered. */
    public Optional<Route> resolveRoute(String path) {
        String normalized = normalizePath(path);
        // Matching is exact string equality with no patterns; "/a/" and "/a" are different routes.
        for (Route route : routes) {
            if (route.path().equals(normalized)) {
                return Optional.of(route);
            }
        }
        // This is empty when no not-found page is registered.
        return notFoundRoute();
    }

    /** Marks a feature module as enabled. */
    public MelsarenApp enableModule(ModuleId name) {
        // The id is stored as its string value, so the ModuleId and String overloads share one
        // set.
        enabledModules.add(Objects.requireNonNull(name, "name").value());
        return this;
    }

    /** Marks a feature module as enabled. */
    public MelsarenApp enableModule(String name) {
        enabledModules.add(Objects.requireNonNull(name, "name"));
        return this;
    }

    /** Disables a feature module. */
    public MelsarenApp disableModule(String name) {
        enabledModules.remove(Objects.requireNonNull(name, "name"));
        return this;
    }

    /** Whether a feature module is enabled. */
    public boolean isModuleEnabled(String name) {
        // A null name returns false rather than throwing.
        return enabledModules.contains(name);
    }

    /** Immutable view of enabled feature modules. */
    public Set<String> enabledModules() {
        return Collections.unmodifiableSet(enabledModules);
    }

    @Override
    public String toString() {
        return "MelsarenApp{name='%s', routes=%d, notFound=%s, modules=%s}"
                .formatted(name, routes.size(), notFoundRoute != null, enabledModules);
    }

    private static String normalizePath(String path) {
        Objects.requireNonNull(path, "path");
        // Blank input maps to the root. Text is not trimmed or otherwise cleaned, so "users"
        // becomes "/users", " a" becomes "/ a", and a trailing slash is kept.
        if (path.isBlank() || "/".equals(path)) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    private static List<RouteGuard> guardList(RouteGuard... guards) {
        // Both a null array and an empty varargs call give an empty list. Null entries are
        // skipped, and the result is immutable.
        if (guards == null || guards.length == 0) {
            return List.of();
        }
        List<RouteGuard> out = new ArrayList<>();
        for (RouteGuard guard : guards) {
            if (guard != null) {
                out.add(guard);
            }
        }
        return List.copyOf(out);
    }
}
