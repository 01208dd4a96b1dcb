/*
 * Decides which feature modules become active and what they contribute. enabled keeps modules that
 * both the context and the module itself allow, admitted orders them by satisfied capability
 * requirements, and compose or install turn the admitted list into permission-filtered routes,
 * sorted navigation and active ids. install also calls setup on each admitted module and registers
 * routes and enabled ids on a MelsarenApp. The module list is copied once at creation and never
 * changes.
 */
package io.melsaren.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Admission logic for the Java feature-module boundary. */
public final class ModuleRuntime {

    private final List<MelsarenFeatureModule> modules;

    private ModuleRuntime(List<MelsarenFeatureModule> modules) {
        this.modules = List.copyOf(modules);
    }

    public static ModuleRuntime create(List<MelsarenFeatureModule> modules) {
        return new ModuleRuntime(modules == null ? List.of() : modules);
    }

    /**
     * Throws on a repeated module id or a route name repeated across any modules; install and
     * compose do not invoke this check.
     */
    public void validate() {
        Set<ModuleId> ids = new LinkedHashSet<>();
        Set<RouteId> routeNames = new LinkedHashSet<>();
        for (MelsarenFeatureModule module : modules) {
            ModuleId id = requireId(module);
            if (!ids.add(id)) {
                throw new IllegalStateException("Duplicate Melsaren module id: " + id);
            }
            for (ModuleRoute route : module.routes()) {
                if (!routeNames.add(route.name())) {
                    throw new IllegalStateException("Duplicate Melsaren module route: " + route.name());
                }
            }
        }
    }

    public List<MelsarenFeatureModule> resolveActiveModules(ModuleRuntimeContext context) {
        return admitted(enabled(context), context).modules();
    }

    /**
     * Routes keep admission order, then each module's own route order; only routes whose
     * permissions the context fully holds are kept, and navigation is built from those kept routes
     * alone.
     */
    public ModuleComposition compose(ModuleRuntimeContext context) {
        Admission admission = admitted(enabled(context), context);
        List<ModuleRoute> routes = admission.modules().stream()
                .flatMap(module -> module.routes().stream())
                .filter(route -> hasAllPermissions(context, route.permissions()))
                .toList();
        List<ModuleId> active = admission.modules().stream().map(MelsarenFeatureModule::id).toList();
        // Sorted by order, then label; label is never null because Navigation requires it, so the
        // comparator cannot fail on null.
        List<NavigationItem> navigation = routes.stream()
                .filter(route -> route.navigation() != null)
                .map(route -> new NavigationItem(
                        route.name(),
                        route.path(),
                        route.navigation().label(),
                        route.navigation().icon(),
                        route.navigation().order(),
                        route.navigation().group()))
                .sorted(Comparator.comparingInt(NavigationItem::order).thenComparing(NavigationItem::label))
                .toList();
        return new ModuleComposition(routes, active, admission.missingCapabilities(), navigation);
    }

    /**
     * setup runs on every admitted module before any route is registered, so setup can configure
     * the app first.
     */
    public ModuleComposition install(MelsarenApp app, ModuleRuntimeContext context) {
        Objects.requireNonNull(app, "app");
        Admission admission = admitted(enabled(context), context);
        for (MelsarenFeatureModule module : admission.modules()) {
            module.setup(app, context);
        }
        // compose repeats enabled and admitted, calling isEnabled, requires and provides a second
        // time; the route loop below uses the first admission's list while the enabled ids come
        // from this composition.
        ModuleComposition composition = compose(context);
        for (MelsarenFeatureModule module : admission.modules()) {
            for (ModuleRoute route : module.routes()) {
                if (hasAllPermissions(context, route.permissions())) {
                    app.moduleRoute(module.id(), route.path(), route.page(), route.layout());
                }
            }
        }
        for (ModuleId module : composition.activeModules()) {
            app.enableModule(module);
        }
        return composition;
    }

    /**
     * The context check runs first, so module.isEnabled is never called for a module the context
     * disables; a null module or id throws.
     */
    private List<MelsarenFeatureModule> enabled(ModuleRuntimeContext context) {
        Objects.requireNonNull(context, "context");
        return modules.stream()
                .filter(module -> context.moduleEnabled(requireId(module)))
                .filter(module -> module.isEnabled(context))
                .toList();
    }

    /**
     * Repeats passes until one admits nothing. Example: context offers A, M1 requires B and
     * provides C, M2 requires A and provides B. Pass one keeps M1 pending and admits M2, adding B;
     * pass two admits M1, adding C; pass three finds nothing pending and stops, giving order [M2,
     * M1]. Each pass that continues admits at least one module, so n modules need at most n+1
     * passes.
     */
    private Admission admitted(List<MelsarenFeatureModule> candidates, ModuleRuntimeContext context) {
        Set<CapabilityToken<?>> available = new LinkedHashSet<>(context.capabilities());
        List<MelsarenFeatureModule> pending = new ArrayList<>(candidates);
        List<MelsarenFeatureModule> admitted = new ArrayList<>();
        boolean changed = true;
        while (changed) {
            changed = false;
            List<MelsarenFeatureModule> remaining = new ArrayList<>();
            for (MelsarenFeatureModule module : pending) {
                if (available.containsAll(module.requires())) {
                    admitted.add(module);
                    available.addAll(module.provides());
                    changed = true;
                } else {
                    remaining.add(module);
                }
            }
            pending = remaining;
        }
        // Modules still pending, including two that each need what only the other provides, report
        // every required token not in the final available set, each once in first-seen order.
        Set<CapabilityToken<?>> missing = new LinkedHashSet<>();
        for (MelsarenFeatureModule module : pending) {
            for (CapabilityToken<?> capability : module.requires()) {
                if (!available.contains(capability)) {
                    missing.add(capability);
                }
            }
        }
        return new Admission(List.copyOf(admitted), List.copyOf(missing));
    }

    /**
     * An empty list passes, so a route with no permissions is always kept; the loop stops at the
     * first token the context lacks.
     */
    private static boolean hasAllPermissions(ModuleRuntimeContext context, List<PermissionToken> permissions) {
        for (PermissionToken permission : permissions) {
            if (!context.hasPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    private static ModuleId requireId(MelsarenFeatureModule module) {
        Objects.requireNonNull(module, "module");
        ModuleId id = module.id();
        if (id == null) {
            throw new IllegalStateException("Melsaren module id is required");
        }
        return id;
    }

    private record Admission(
            List<MelsarenFeatureModule> modules,
            List<CapabilityToken<?>> missingCapabilities) {
    }
}
