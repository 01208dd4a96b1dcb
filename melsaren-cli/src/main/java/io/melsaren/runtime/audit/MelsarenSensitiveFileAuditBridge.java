/*
 * Checks a file URI argument against the allowed forms and sorts the operation into read or write
 * permission. It logs file.sensitive.accessed, and for operations that create a file it also logs
 * file.created. It then echoes the operation and URI without touching any file. The operation
 * comes from the "operation" argument, or from the request action when that is blank.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class MelsarenSensitiveFileAuditBridge implements BridgeHandler {
    private final OpenLogWriter openLogs;

    public MelsarenSensitiveFileAuditBridge(OpenLogWriter openLogs) {
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String uri = MelsarenAuditJson.firstString(request.argsJson(), "uri", "path");
        if (uri.isBlank()) {
            return BridgeResponse.error(request.id(), "files.uri_required", "File bridge requires a URI.");
        }
        if (!isSupportedUri(uri)) {
            return BridgeResponse.error(request.id(), "files.uri_invalid", "File bridge URI must be app-scoped, user-selected, media, document, or content URI.");
        }
        // The operation keeps its original case in the log and the response; it is lowercased only
        // for sorting.
        String operation = MelsarenAuditJson.string(request.argsJson(), "operation");
        if (operation.isBlank()) {
            operation = request.action();
        }
        // The files.write module forces write permission. Otherwise a substring match decides:
        // "deleteItem" gives files.write, and "list" gives files.read.
        String permission = permissionFor(request, operation);
        boolean created = isCreation(operation);
        openLogs.append(OpenLogEvent.create(
            "file.sensitive.accessed",
            request.appId(),
            permission,
            request.tps(),
            "",
            "audited",
            OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "uri", uri,
                "operation", operation
            )
        ));
        // Creation is a smaller set than write: write, save, create and export. Delete, update and
        // import get write permission but no file.created event, while "exportCsv" logs both
        // events.
        if (created) {
            openLogs.append(OpenLogEvent.create(
                "file.created",
                request.appId(),
                permission,
                request.tps(),
                "",
                "created",
                OpenLogEvent.jsonDetails(
                    "requestId", request.id(),
                    "uri", uri,
                    "operation", operation
                )
            ));
        }
        return BridgeResponse.ok(request.id(), "{\"audited\":true,\"performed\":false,\"operation\":\""
            + MelsarenAuditJson.escape(operation) + "\",\"uri\":\"" + MelsarenAuditJson.escape(uri) + "\"}");
    }

    private static String permissionFor(BridgeRequest request, String operation) {
        String normalizedOperation = operation == null ? "" : operation.toLowerCase(Locale.ROOT);
        if ("files.write".equals(request.module()) || normalizedOperation.matches(".*(write|save|create|delete|remove|update|import|export).*")) {
            return "files.write";
        }
        return "files.read";
    }

    private static boolean isCreation(String operation) {
        String normalizedOperation = operation == null ? "" : operation.toLowerCase(Locale.ROOT);
        return normalizedOperation.matches(".*(write|save|create|export).*");
    }

    private static boolean isSupportedUri(String value) {
        String trimmed = value.trim();
        // Absolute paths, backslashes anywhere and any ".." segment are all rejected before the
        // string is parsed.
        if (trimmed.startsWith("/") || trimmed.startsWith("\\") || trimmed.contains("\\") || hasParentSegment(trimmed)) {
            return false;
        }
        try {
            URI uri = new URI(trimmed);
            String scheme = uri.getScheme();
            if (scheme == null || scheme.isBlank()) {
                // A path with no scheme must be 1 to 512 characters of letters, digits, dot,
                // underscore, slash or hyphen, and must not start with a dot. So "notes/a.txt"
                // passes and ".hidden" fails.
                return trimmed.matches("[A-Za-z0-9._/-]{1,512}") && !trimmed.startsWith(".");
            }
            String normalized = scheme.toLowerCase(Locale.ROOT);
            return "content".equals(normalized)
                || "user-selected".equals(normalized)
                || "media".equals(normalized)
                || "document".equals(normalized)
                || "melsaren".equals(normalized) && trimmed.startsWith("melsaren://app-data/");
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private static boolean hasParentSegment(String value) {
        // Splits only on "/", since backslashes were already rejected. "a/../b" is caught, while
        // "a/..b" is not a parent segment.
        for (String segment : value.split("/")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }
}
