/*
 * Describes one route a feature module contributes: a RouteId name, a path, a page class, required
 * permission tokens, optional navigation metadata and a layout name. The compact constructor
 * validates and normalizes the components, so Builder leaves all checks except the name to
 * build(). ModuleRuntime installs a route only when the context holds every listed permission, and
 * lists it in navigation only when navigation is non-null.
 */
package io.melsaren.core;

import java.util.List;
import java.util.Objects;

/** A feature-module route contribution with policy and navigation metadata. */
public record ModuleRoute(
        RouteId name,
        String path,
        Class<?> page,
        List<PermissionToken> permissions,
        ModuleRoute.Navigation navigation,
        String layout) {

    /**
     * Null permissions and layout become empty defaults while a null name or page throws;
     * navigation stays nullable because null means ModuleRuntime leaves the route out of the
     * navigation list.
     */
    public ModuleRoute {
        name = Objects.requireNonNull(name, "name");
        path = normalizePath(path);
        page = Objects.requireNonNull(page, "page");
        permissions = List.copyOf(permissions == null ? List.of() : permissions);
        layout = layout == null ? "" : layout;
    }

    public static Builder builder(String name, String path, Class<?> page) {
        return new Builder(RouteId.of(name), path, page);
    }

    public static Builder builder(RouteId name, String path, Class<?> page) {
        return new Builder(name, path, page);
    }

    /**
     * Rejects null and whitespace-only text with IllegalArgumentException naming the field, e.g. a
     * blank label gives "Module route navigation label is required".
     */
    static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Module route " + field + " is required");
        }
        return value;
    }

    /**
     * Unlike MelsarenApp's path handling, a blank path throws here instead of becoming "/". "users"
     * becomes "/users".
     */
    private static String normalizePath(String value) {
        String path = requireText(value, "path");
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * Label is required, null icon or group become "", and order is kept as given; ModuleRuntime
     * sorts navigation items by order, then by label.
     */
    public record Navigation(String label, String icon, int order, String group) {
        public Navigation {
            label = requireText(label, "navigation label");
            icon = icon == null ? "" : icon;
            group = group == null ? "" : group;
        }
    }

    public static final class Builder {
        private final RouteId name;
        private final String path;
        private final Class<?> page;
        private List<PermissionToken> permissions = List.of();
        private Navigation navigation;
        private String layout = "";

        /**
         * Path and page are stored unchecked here; a blank path or null page fails only when
         * build() runs the record constructor.
         */
        private Builder(RouteId name, String path, Class<?> page) {
            this.name = Objects.requireNonNull(name, "name");
            this.path = path;
            this.page = page;
        }

        /**
         * Each permission setter replaces the whole list rather than appending, so calling
         * permission twice keeps only the last token; a null or blank string clears the list.
         */
        public Builder permission(String permission) {
            return permissions(permission == null || permission.isBlank() ? List.of() : List.of(PermissionToken.of(permission)));
        }

        public Builder permission(PermissionToken permission) {
            return permissions(permission == null ? List.of() : List.of(permission));
        }

        public Builder permissions(List<PermissionToken> permissions) {
            this.permissions = List.copyOf(permissions == null ? List.of() : permissions);
            return this;
        }

        public Builder nav(String label, String icon, int order) {
            navigation = new Navigation(label, icon, order, "");
            return this;
        }

        public Builder nav(String label, String icon, int order, String group) {
            navigation = new Navigation(label, icon, order, group);
            return this;
        }

        public Builder layout(String layout) {
            this.layout = layout == null ? "" : layout;
            return this;
        }

        public ModuleRoute build() {
            return new ModuleRoute(name, path, page, permissions, navigation, layout);
        }
    }
}
