/*
 * Result of a resource check: an allowed flag and a reason code such as "csp.data_blocked".
 */
package io.melsaren.runtime.webview;

public record MelsarenCspDecision(boolean allowed, String reason) {
    public static MelsarenCspDecision allow(String reason) {
        return new MelsarenCspDecision(true, reason);
    }

    public static MelsarenCspDecision block(String reason) {
        return new MelsarenCspDecision(false, reason);
    }
}
