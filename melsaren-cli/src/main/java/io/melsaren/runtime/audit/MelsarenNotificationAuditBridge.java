/*
 * Validates notification requests, fills in an id when none is given, and logs only the lengths of
 * the title and body. It returns the id and action, marked audited and not performed, and nothing
 * is actually shown or scheduled.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.Locale;

public final class MelsarenNotificationAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenNotificationAuditBridge(OpenLogWriter openLogs) {
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String action = request.action().toLowerCase(Locale.ROOT);
        // The action is lowercased first, so "SHOW" is accepted.
        if (!action.matches("show|schedule|cancel|clear")) {
            return BridgeResponse.error(request.id(), "notifications.action_unknown", "Unknown notifications action: " + request.action());
        }
        String notificationId = MelsarenAuditJson.firstString(request.argsJson(), "notificationId", "id");
        if (notificationId.isBlank()) {
            // The fallback id comes from the request id; a request "r7" gets "notification:r7".
            notificationId = "notification:" + request.id();
        }
        String title = MelsarenAuditJson.string(request.argsJson(), "title");
        String body = MelsarenAuditJson.string(request.argsJson(), "body");
        // Only show and schedule need content. Cancel and clear pass with an empty title and body.
        if (("show".equals(action) || "schedule".equals(action)) && title.isBlank() && body.isBlank()) {
            return BridgeResponse.error(request.id(), "notifications.content_required", "Notification requires a title or body.");
        }
        // The title and body text are kept out of the log; only their lengths are recorded.
        openLogs.append(OpenLogEvent.create(
            "notification.requested",
            request.appId(),
            "notifications",
            request.tps(),
            "",
            action,
            OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "notificationId", notificationId,
                "action", action,
                "titleLength", String.valueOf(title.length()),
                "bodyLength", String.valueOf(body.length())
            )
        ));
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"notificationId\":\""
            + MelsarenAuditJson.escape(notificationId) + "\",\"action\":\"" + MelsarenAuditJson.escape(action) + "\"}");
    }
}
