package io.melsaren.runtime.bridge;

import io.melsaren.runtime.json.Json;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/**
 * Maps a bridge call to the one permission it needs and allows it only when the app's manifest
 * declares that permission and it is granted. The mapping is the one the bridges log under:
 * battery reads count as device, files calls as files.read or files.write by operation, and
 * clipboard calls as clipboard.read or clipboard.write by action.
 */
public final class BridgePermissionPolicy {
    private final Set<String> declared;
    private final Set<String> granted;

    private BridgePermissionPolicy(Set<String> declared, Set<String> granted) {
        this.declared = declared;
        this.granted = granted;
    }

    /**
     * A null collection counts as empty.
     */
    public static BridgePermissionPolicy forApp(Collection<String> declared, Collection<String> granted) {
        return new BridgePermissionPolicy(
                declared == null ? Set.of() : Set.copyOf(declared),
                granted == null ? Set.of() : Set.copyOf(granted));
    }

    public BridgeDecision authorize(BridgeRequest request) {
        String permission = permissionFor(request);
        if (permission.isBlank()) {
            return BridgeDecision.denied("bridge.module_unknown", "No bridge permission for module: " + request.module(), "");
        }
        if (!declared.contains(permission)) {
            return BridgeDecision.denied("bridge.permission_undeclared", "App does not declare permission: " + permission, permission);
        }
        if (!granted.contains(permission)) {
            return BridgeDecision.denied("bridge.permission_denied", "Permission is not granted: " + permission, permission);
        }
        return BridgeDecision.allow(permission);
    }

    /**
     * The permission a call needs, or "" for a module no bridge serves.
     */
    static String permissionFor(BridgeRequest request) {
        String module = request.module();
        String action = request.action().toLowerCase(Locale.ROOT);
        return switch (module) {
            case "storage.local", "storage.secure", "network", "notifications", "device" -> module;
            case "battery" -> "device";
            case "files", "files.read", "files.write" -> {
                // Same rule as MelsarenSensitiveFileAuditBridge: the operation argument, else the
                // action, decides.
                String operation = Json.string(request.argsJson(), "operation");
                String normalized = (operation.isBlank() ? action : operation).toLowerCase(Locale.ROOT);
                yield "files.write".equals(module) || normalized.matches(".*(write|save|create|delete|remove|update|import|export).*")
                        ? "files.write" : "files.read";
            }
            // Same rule as MelsarenClipboardAuditBridge.
            case "clipboard", "clipboard.read", "clipboard.write" ->
                    "clipboard.write".equals(module) || action.matches("write|writetext|set|copy") ? "clipboard.write" : "clipboard.read";
            default -> "";
        };
    }
}
