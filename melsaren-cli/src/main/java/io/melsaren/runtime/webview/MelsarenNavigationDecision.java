/*
 * Result of a navigation check: the action, a reason code and, when the caller supplies one, the
 * resolved URL. Decisions built with block, or with the two-argument allow, carry a null
 * resolvedUrl.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenResolvedUrl;

public record MelsarenNavigationDecision(
        MelsarenNavigationAction action,
        String reason,
        MelsarenResolvedUrl resolvedUrl
) {
    public static MelsarenNavigationDecision allow(MelsarenNavigationAction action, String reason) {
        return new MelsarenNavigationDecision(action, reason, null);
    }

    public static MelsarenNavigationDecision allow(MelsarenNavigationAction action, String reason,
            MelsarenResolvedUrl resolvedUrl) {
        return new MelsarenNavigationDecision(action, reason, resolvedUrl);
    }

    public static MelsarenNavigationDecision block(String reason) {
        return new MelsarenNavigationDecision(MelsarenNavigationAction.BLOCK, reason, null);
    }

    /**
     * Derived from the action alone, so allow(BLOCK, ...) still reports false.
     */
    public boolean allowed() {
        return action != MelsarenNavigationAction.BLOCK;
    }
}
