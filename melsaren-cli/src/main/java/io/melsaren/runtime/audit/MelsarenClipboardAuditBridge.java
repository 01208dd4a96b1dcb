/*
 * Records clipboard requests in the open log without ever touching the clipboard. handle
 * lowercases the action and checks for a write before a read; any other action gets an error.
 * Reads answer with empty text, and writes report only the text length. Both answers say audited
 * true and performed false.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.Locale;

public final class MelsarenClipboardAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenClipboardAuditBridge(OpenLogWriter openLogs) {
        // A null writer is replaced with a no-op one, so the append calls below need no null
        // check.
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String action = request.action().toLowerCase(Locale.ROOT);
        // The write check runs first, so a request on module clipboard.write is treated as a write
        // even when its action is "read".
        if (isWrite(request, action)) {
            return write(request, action);
        }
        // matches requires the whole string to match, so "readtext" is accepted and "readtexts"
        // falls through to the error.
        if (action.matches("read|readtext|get")) {
            return read(request, action);
        }
        return BridgeResponse.error(request.id(), "clipboard.action_unknown", "Unknown clipboard action: " + request.action());
    }

    private BridgeResponse read(BridgeRequest request, String action) {
        openLogs.append(OpenLogEvent.create(
            "clipboard.read.requested",
            request.appId(),
            "clipboard.read",
            request.tps(),
            "",
            action,
            OpenLogEvent.jsonDetails("requestId", request.id(), "action", action)
        ));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"text\":\"\"}");
    }

    private BridgeResponse write(BridgeRequest request, String action) {
        // Takes the first of the "text" or "value" arguments. Only its length goes into the log
        // and the response, never the content itself.
        String text = MelsarenAuditJson.firstString(request.argsJson(), "text", "value");
        openLogs.append(OpenLogEvent.create(
            "clipboard.write.requested",
            request.appId(),
            "clipboard.write",
            request.tps(),
            "",
            action,
            OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "action", action,
                "textLength", String.valueOf(text.length())
            )
        ));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"textLength\":" + text.length() + "}");
    }

    private static boolean isWrite(BridgeRequest request, String action) {
        return "clipboard.write".equals(request.module()) || action.matches("write|writetext|set|copy");
    }
}
