/*
 * Immutable window card on the workspace canvas. The canonical constructor normalizes and clamps
 * every field, and open() picks a default size and a cascading position from the z-index. Every
 * with and snap method builds through that constructor, so ids are revalidated and limits
 * reapplied on each change.
 */
package io.melsaren.runtime.workspace;

import io.melsaren.runtime.tps.MelsarenTps;

import java.util.UUID;

public record WorkspaceCard(
        String id,
        String appId,
        WorkspaceOpenMode mode,
        WorkspaceCardState state,
        int x,
        int y,
        int width,
        int height,
        int zIndex,
        String tps) {
    /**
     * Enforces a minimum size of 320x220, non-negative coordinates and a z-index of at least 1.
     * Invalid card or app ids throw IllegalArgumentException.
     */
    public WorkspaceCard {
        id = normalizeCardId(id);
        appId = normalizeAppId(appId);
        mode = mode == null ? WorkspaceOpenMode.FLOATING_CARD : mode;
        state = state == null ? WorkspaceCardState.ACTIVE : state;
        x = Math.max(0, x);
        y = Math.max(0, y);
        width = Math.max(320, width);
        height = Math.max(220, height);
        zIndex = Math.max(1, zIndex);
        tps = MelsarenTps.resolve(tps);
    }

    public static WorkspaceCard open(String appId, WorkspaceOpenMode mode, int zIndex, String tps) {
        WorkspaceOpenMode safeMode = mode == null ? WorkspaceOpenMode.FLOATING_CARD : mode;
        // Full page is 1200x760, split panel 640x360, and every other mode (including a null mode,
        // which becomes a floating card) 520x360.
        int width = safeMode == WorkspaceOpenMode.FULL_PAGE ? 1200 : (safeMode == WorkspaceOpenMode.SPLIT_PANEL ? 640 : 520);
        int height = safeMode == WorkspaceOpenMode.FULL_PAGE ? 760 : 360;
        // The generated id is "card_" plus 32 hex characters, well within the 128-character limit
        // in normalizeCardId.
        return new WorkspaceCard(
                "card_" + UUID.randomUUID().toString().replace("-", ""),
                appId,
                safeMode,
                WorkspaceCardState.ACTIVE,
                24 + ((zIndex % 5) * 22),
                24 + ((zIndex % 5) * 18),
                width,
                height,
                zIndex,
                tps);
    }

    public WorkspaceCard withState(WorkspaceCardState nextState) {
        return new WorkspaceCard(id, appId, mode, nextState, x, y, width, height, zIndex, tps);
    }

    public WorkspaceCard withZIndex(int nextZIndex) {
        return new WorkspaceCard(id, appId, mode, state, x, y, width, height, nextZIndex, tps);
    }

    public WorkspaceCard withBounds(int nextX, int nextY, int nextWidth, int nextHeight) {
        return new WorkspaceCard(id, appId, mode, state, nextX, nextY, nextWidth, nextHeight, zIndex, tps);
    }

    /**
     * Forces split-panel mode, ACTIVE state and a 600x720 box at the left edge. The z-index is
     * kept, and WorkspaceLayout raises it afterwards.
     */
    public WorkspaceCard snapLeft() {
        return new WorkspaceCard(id, appId, WorkspaceOpenMode.SPLIT_PANEL, WorkspaceCardState.ACTIVE, 0, 0, 600, 720, zIndex, tps);
    }

    /**
     * Same box as snapLeft but starting at x = 600, so the two halves sit side by side.
     */
    public WorkspaceCard snapRight() {
        return new WorkspaceCard(id, appId, WorkspaceOpenMode.SPLIT_PANEL, WorkspaceCardState.ACTIVE, 600, 0, 600, 720, zIndex, tps);
    }

    private static String normalizeCardId(String value) {
        String normalized = value == null ? "" : value.trim();
        // The trimmed id must be 1 to 128 characters of letters, digits, underscore, dot, colon or
        // hyphen.
        if (!normalized.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("Invalid workspace card id: " + value);
        }
        return normalized;
    }

    private static String normalizeAppId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase();
        // Dot-separated lowercase segments, each starting with a letter. "orders" and
        // "dev.tools_x" pass; "1app" and "a..b" fail.
        if (!normalized.matches("[a-z][a-z0-9_-]*(\\.[a-z][a-z0-9_-]*)*")) {
            throw new IllegalArgumentException("Invalid workspace app id: " + value);
        }
        return normalized;
    }
}
