/*
 * Converts a workspace open-mode string to one of three modes. It accepts either the constant name
 * or its lowercase id, treats hyphens as underscores, and falls back to the floating card when the
 * input is null or blank.
 */
package io.melsaren.runtime.workspace;

import java.util.Locale;

public enum WorkspaceOpenMode {
    FULL_PAGE("full_page"),
    FLOATING_CARD("floating_card"),
    SPLIT_PANEL("split_panel");

    private final String id;

    WorkspaceOpenMode(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static WorkspaceOpenMode from(String value) {
        // Example: " split-panel " normalizes to "SPLIT_PANEL", which matches the constant name
        // directly; "Split_Panel" gives the same result.
        String normalized = value == null ? "" : value.trim().replace('-', '_').toUpperCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return FLOATING_CARD;
        }
        for (WorkspaceOpenMode mode : values()) {
            if (mode.name().equals(normalized) || mode.id.equals(normalized.toLowerCase(Locale.ROOT))) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown workspace open mode: " + value);
    }
}
