/*
 * Card lifecycle states; WorkspaceLayout.activeCards hides only CLOSED cards.
 */
package io.melsaren.runtime.workspace;

public enum WorkspaceCardState {
    ACTIVE,
    MINIMIZED,
    MAXIMIZED,
    CLOSED
}
