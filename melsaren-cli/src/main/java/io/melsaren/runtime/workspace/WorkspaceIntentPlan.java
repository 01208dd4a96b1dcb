package io.melsaren.runtime.workspace;

import io.melsaren.runtime.tps.MelsarenTps;

/**
 * A typed command mapped to an intent on one workspace app, with the IDEL text previewed to the
 * user and the checks the launcher applies before executing it.
 */
public record WorkspaceIntentPlan(
        String raw,
        String intent,
        String appId,
        String action,
        String idel,
        WorkspaceOpenMode openMode,
        boolean requiresConfirmation,
        boolean dangerous,
        String tps) {
    public WorkspaceIntentPlan {
        // Null strings become "" and all are trimmed; a null mode opens a floating card.
        raw = clean(raw);
        intent = clean(intent);
        appId = clean(appId);
        action = clean(action);
        idel = clean(idel);
        openMode = openMode == null ? WorkspaceOpenMode.FLOATING_CARD : openMode;
        tps = MelsarenTps.resolve(tps);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
