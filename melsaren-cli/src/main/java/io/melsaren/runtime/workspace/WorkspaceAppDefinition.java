/*
 * Describes one launcher app as an immutable record and answers text searches over it. The static
 * app method starts a Builder holding the id and name; the optional setters each replace a whole
 * field, and build passes everything to the canonical constructor, which normalizes nulls and
 * whitespace. Whichever way a definition is made, it holds no null field. matches then searches
 * the normalized fields.
 */
package io.melsaren.runtime.workspace;

import java.util.List;
import java.util.Locale;

/**
 * One app of the workspace launcher. Built with app(id, name)...build(); the id is stored trimmed
 * and lower-cased, the form WorkspaceAppRegistry.find looks up.
 */
public record WorkspaceAppDefinition(
        String id,
        String name,
        String icon,
        String category,
        List<String> permissions,
        List<String> routes,
        List<String> idelVerbs,
        List<String> widgets,
        List<String> keywords) {
    /**
     * Every null string becomes "" and every null list an empty one. Non-null lists are copied
     * into unmodifiable lists, and List.copyOf rejects a list with a null element by throwing
     * NullPointerException. Only id is lower-cased; name keeps its case, so " Notes " is stored as
     * "Notes".
     */
    public WorkspaceAppDefinition {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        name = name == null ? "" : name.trim();
        icon = icon == null ? "" : icon.trim();
        category = category == null ? "" : category.trim();
        permissions = permissions == null ? List.of() : List.copyOf(permissions);
        routes = routes == null ? List.of() : List.copyOf(routes);
        idelVerbs = idelVerbs == null ? List.of() : List.copyOf(idelVerbs);
        widgets = widgets == null ? List.of() : List.copyOf(widgets);
        keywords = keywords == null ? List.of() : List.copyOf(keywords);
    }

    public static Builder app(String id, String name) {
        return new Builder(id, name);
    }

    /**
     * A blank query matches every app. Otherwise the query, ignoring case, must occur in the id,
     * name, category, a keyword or an IDEL verb, so "people" finds users through its keywords.
     */
    public boolean matches(String query) {
        // Trimming first means a query of spaces counts as blank. Inner spaces stay, so "my notes"
        // must occur exactly as typed.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isBlank()) {
            return true;
        }
        if (contains(id, needle) || contains(name, needle) || contains(category, needle)) {
            return true;
        }
        // Keywords and verbs are checked only after id, name and category miss. Permissions,
        // routes and widgets are never searched.
        return keywords.stream().anyMatch(value -> contains(value, needle))
                || idelVerbs.stream().anyMatch(value -> contains(value, needle));
    }

    /**
     * The constructor leaves no null field or list element, so value can be lower-cased without a
     * null check.
     */
    private static boolean contains(String value, String needle) {
        return value.toLowerCase(Locale.ROOT).contains(needle);
    }

    public static final class Builder {
        private final String id;
        private final String name;
        private String icon = "";
        private String category = "";
        private List<String> permissions = List.of();
        private List<String> routes = List.of();
        private List<String> idelVerbs = List.of();
        private List<String> widgets = List.of();
        private List<String> keywords = List.of();

        private Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Builder icon(String value) {
            icon = value;
            return this;
        }

        public Builder category(String value) {
            category = value;
            return this;
        }

        /**
         * List.of takes the varargs as given, so a null element throws NullPointerException here
         * rather than at build. Calling a setter twice keeps only the last values.
         */
        public Builder permissions(String... values) {
            permissions = List.of(values);
            return this;
        }

        public Builder routes(String... values) {
            routes = List.of(values);
            return this;
        }

        public Builder idelVerbs(String... values) {
            idelVerbs = List.of(values);
            return this;
        }

        public Builder widgets(String... values) {
            widgets = List.of(values);
            return this;
        }

        public Builder keywords(String... values) {
            keywords = List.of(values);
            return this;
        }

        public WorkspaceAppDefinition build() {
            return new WorkspaceAppDefinition(id, name, icon, category, permissions, routes, idelVerbs, widgets, keywords);
        }
    }
}
