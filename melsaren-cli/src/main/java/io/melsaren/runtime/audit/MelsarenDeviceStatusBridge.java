/*
 * Answers device and battery bridge requests with JSON built from a status supplier, and logs each
 * successful read. handle takes one snapshot per request before it dispatches on the module, so
 * the response and the log entry describe the same snapshot. Each module checks its own set of
 * actions; any other module is an error. The one-argument constructor supplies
 * MelsarenDeviceStatus.unknown.
 */
package io.melsaren.runtime.audit;

import io.melsaren.runtime.bridge.BridgeHandler;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;

public final class MelsarenDeviceStatusBridge implements BridgeHandler {
    private final Supplier<MelsarenDeviceStatus> status;
    private final OpenLogWriter openLogs;

    public MelsarenDeviceStatusBridge(OpenLogWriter openLogs) {
        this(MelsarenDeviceStatus::unknown, openLogs);
    }

    public MelsarenDeviceStatusBridge(Supplier<MelsarenDeviceStatus> status, OpenLogWriter openLogs) {
        // A null supplier fails here with NullPointerException rather than on the first request.
        // The writer alone may be null.
        this.status = Objects.requireNonNull(status);
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
    }

    @Override
    public BridgeResponse handle(BridgeRequest request) {
        String action = request.action().toLowerCase(Locale.ROOT);
        // The supplier runs on every call, even for requests that are rejected below.
        MelsarenDeviceStatus snapshot = status.get();
        if ("device".equals(request.module())) {
            // Device accepts info, status and get; battery accepts only status and get.
            if (!action.matches("info|status|get")) {
                return BridgeResponse.error(request.id(), "device.action_unknown", "Unknown device action: " + request.action());
            }
            log("device.status.read", request, "device", snapshot);
            return BridgeResponse.ok(request.id(), deviceJson(snapshot));
        }
        if ("battery".equals(request.module())) {
            if (!action.matches("status|get")) {
                return BridgeResponse.error(request.id(), "battery.action_unknown", "Unknown battery action: " + request.action());
            }
            // Battery reads are logged under the "device" permission, the same as device reads.
            log("battery.status.read", request, "device", snapshot);
            return BridgeResponse.ok(request.id(), batteryJson(snapshot));
        }
        return BridgeResponse.error(request.id(), "device.module_unknown", "Device status bridge cannot handle module: " + request.module());
    }

    /**
     * The outcome is always "read". Platform and battery level go into the details so the log
     * shows part of what was returned.
     */
    private void log(String type, BridgeRequest request, String permission, MelsarenDeviceStatus snapshot) {
        openLogs.append(OpenLogEvent.create(
            type,
            request.appId(),
            permission,
            request.tps(),
            "",
            "read",
            OpenLogEvent.jsonDetails(
                "requestId", request.id(),
                "module", request.module(),
                "action", request.action(),
                "platform", snapshot.platform(),
                "batteryLevel", String.valueOf(snapshot.batteryLevel())
            )
        ));
    }

    /**
     * Nests batteryJson inside, so a device response carries everything a battery response does.
     */
    private static String deviceJson(MelsarenDeviceStatus status) {
        return "{\"platform\":\"" + MelsarenAuditJson.escape(status.platform())
            + "\",\"model\":\"" + MelsarenAuditJson.escape(status.model())
            + "\",\"osVersion\":\"" + MelsarenAuditJson.escape(status.osVersion())
            + "\",\"physicalDevice\":" + status.physicalDevice()
            + ",\"battery\":" + batteryJson(status)
            + ",\"network\":\"" + MelsarenAuditJson.escape(status.network()) + "\"}";
    }

    /**
     * "unknown" is true exactly when the level is -1, which the record sets for any out-of-range
     * input. For example, level 57 gives "unknown":false.
     */
    private static String batteryJson(MelsarenDeviceStatus status) {
        return "{\"level\":" + status.batteryLevel()
            + ",\"charging\":" + status.charging()
            + ",\"saver\":" + status.batterySaver()
            + ",\"unknown\":" + (status.batteryLevel() < 0)
            + "}";
    }
}
