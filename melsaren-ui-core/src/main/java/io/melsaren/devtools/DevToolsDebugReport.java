/*
 * Writes a debug report as a zip archive of JSON entries built from a DevToolsConfig and a list of
 * captured events. export creates the parent directories, then writes entries in a fixed order:
 * app and runtime summaries, the full timeline, and category slices chosen by matching each
 * event's type. Each slice is filtered with a predicate, turned into insertion-ordered maps by
 * DevToolsEvent.asMap, and serialized by DevToolsJson with the same config, so its settings reach
 * every entry.
 */
package io.melsaren.devtools;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DevToolsDebugReport {
    private DevToolsDebugReport() {
    }

    public static Path export(
            Path output,
            DevToolsConfig config,
            List<DevToolsEvent> events
    ) throws IOException {
        // Resolving to an absolute, normalized path gives getParent a directory even for a bare
        // name like report.zip, and the method returns this resolved form rather than the
        // argument.
        Path target = output.toAbsolutePath().normalize();
        Path parent = target.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // Files.newOutputStream with no options creates or truncates, so an existing file at the
        // target is overwritten. Closing the zip at the end of the block writes the archive
        // directory, and the path is returned only after that, when the file is complete.
        try (ZipOutputStream zip = new ZipOutputStream(
                Files.newOutputStream(target),
                StandardCharsets.UTF_8
        )) {
            writeJson(zip, "app.json", appInfo(config, events), config);
            writeJson(zip, "runtime.json", runtimeInfo(config), config);
            writeJson(zip, "timeline.json", eventMaps(events), config);
            // Slices can overlap: a type such as log.error goes into logs.json and, through
            // isErrorEvent, into errors.json as well.
            writeJson(zip, "logs.json", eventMaps(filter(events, event -> event.type().startsWith("log."))), config);
            writeJson(zip, "errors.json", eventMaps(filter(events, DevToolsDebugReport::isErrorEvent)), config);
            writeJson(zip, "signals.json", eventMaps(filter(events, event -> event.type().startsWith("signal."))), config);
            writeJson(zip, "computed.json", eventMaps(filter(events, event -> event.type().startsWith("computed."))), config);
            writeJson(zip, "effects.json", eventMaps(filter(events, event -> event.type().startsWith("effect."))), config);
            writeJson(zip, "components.json", eventMaps(filter(events, event -> event.type().startsWith("component."))), config);
            writeJson(zip, "routes.json", eventMaps(filter(events, event -> event.type().startsWith("route."))), config);
            writeJson(zip, "plugins.json", eventMaps(filter(events, event -> event.type().startsWith("plugin."))), config);
            writeJson(zip, "permissions.json", eventMaps(filter(events, event -> event.type().startsWith("permission."))), config);
            writeJson(zip, "performance.json", eventMaps(filter(events, event -> event.type().startsWith("performance."))), config);
            writeJson(zip, "build-size.json", eventMaps(filter(events, event -> event.type().startsWith("build."))), config);
            // This entry is always written as an empty JSON array.
            writeJson(zip, "device-matrix.json", List.of(), config);
        }
        return target;
    }

    private static Map<String, Object> appInfo(DevToolsConfig config, List<DevToolsEvent> events) {
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("appName", config.appName());
        app.put("appId", config.appId());
        app.put("environment", config.environment());
        app.put("sessionId", config.sessionId());
        app.put("generatedAt", System.currentTimeMillis());
        // Counts every event passed to export, not any filtered slice.
        app.put("eventCount", events.size());
        app.put("redacted", config.maskSensitiveData());
        return app;
    }

    private static Map<String, Object> runtimeInfo(DevToolsConfig config) {
        Map<String, Object> runtime = new LinkedHashMap<>();
        runtime.put("enabled", config.isRuntimeEnabled());
        runtime.put("production", config.isProduction());
        runtime.put("maxEvents", config.maxEvents());
        runtime.put("maxPayloadBytes", config.maxPayloadBytes());
        runtime.put("batchSize", config.batchSize());
        runtime.put("captureStackTraces", config.captureStackTraces());
        runtime.put("captureLargeObjects", config.captureLargeObjects());
        return runtime;
    }

    /**
     * Matches on the type text: effect.failed and permission.denied by suffix, and any type
     * containing error anywhere. These events also stay in their own category slice.
     */
    private static boolean isErrorEvent(DevToolsEvent event) {
        return event.type().endsWith(".failed")
                || event.type().endsWith(".denied")
                || event.type().startsWith("error.")
                || event.type().contains("error");
    }

    private static List<DevToolsEvent> filter(
            List<DevToolsEvent> events,
            Predicate<DevToolsEvent> predicate
    ) {
        return events.stream().filter(predicate).toList();
    }

    private static List<Map<String, Object>> eventMaps(List<DevToolsEvent> events) {
        return events.stream().map(DevToolsEvent::asMap).toList();
    }

    private static void writeJson(
            ZipOutputStream zip,
            String name,
            Object value,
            DevToolsConfig config
    ) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // The writer is flushed but not closed, because closing it would close the zip stream
        // before the later entries are written. Flushing before closeEntry keeps the encoded text
        // inside this entry.
        OutputStreamWriter writer = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
        writer.write(DevToolsJson.toJson(value, config));
        writer.flush();
        zip.closeEntry();
    }
}
