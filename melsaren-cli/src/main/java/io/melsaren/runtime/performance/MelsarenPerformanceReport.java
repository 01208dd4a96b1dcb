/*
 * Assembles one performance checklist run and renders it. generate collects two pending
 * launch-timing metrics, the standard profile's flags with the package-size metric placed after
 * the first flag, and a bridge-latency metric that is either measured or pending. After
 * construction the report's fields do not change. toMarkdown and toJson render the same metrics,
 * counts and budgets, but each call reads a new timestamp and a new JVM memory snapshot, so two
 * renders can differ in those values. The JSON is built by hand, with escape applied to every
 * string value.
 */
package io.melsaren.runtime.performance;

import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public final class MelsarenPerformanceReport {
    private final MelsarenPerformanceProfile profile;
    private final List<MelsarenPerformanceMetric> metrics;

    private MelsarenPerformanceReport(MelsarenPerformanceProfile profile, List<MelsarenPerformanceMetric> metrics) {
        this.profile = profile;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the report; it throws if the list holds a null element.
        this.metrics = List.copyOf(metrics);
    }

    public static MelsarenPerformanceReport generate(Path packageFile, boolean bridgeSmoke) {
        MelsarenPerformanceProfile profile = MelsarenPerformanceProfile.standard();
        List<MelsarenPerformanceMetric> metrics = new ArrayList<>();
        // Cold start and app launch are always pending here, with a target and an actual value of
        // -1.
        metrics.add(MelsarenPerformanceMetric.pending(
                "cold-start-under-target",
                "Cold start under target time",
                MelsarenPerformanceBudget.SYSTEM_APP_COLD_START_MILLIS,
                "ms",
                "Requires Android emulator or device launch timing.",
                "scripts/test-javelleos-phase20-performance.sh --emulator",
                "System app target is 1.5s; normal app target is 2.5s."
        ));
        metrics.add(MelsarenPerformanceMetric.pending(
                "app-launch-under-target",
                "App launch under target time",
                MelsarenPerformanceBudget.NORMAL_APP_COLD_START_MILLIS,
                "ms",
                "Requires runtime launch timing on emulator or device.",
                "scripts/test-javelleos-phase20-performance.sh --emulator",
                "Measure Melsaren app open to first rendered frame."
        ));
        // The resulting order is webview-preload, then package size, then the other eight profile
        // metrics, then bridge latency, which gives 13 metrics in total. With no package file and
        // no bridge run, the standard profile gives 9 pass, 4 pending and 0 fail.
        metrics.addAll(profile.metrics().subList(0, 1));
        // A null or missing package path gives a pending metric rather than an error.
        metrics.add(MelsarenPerformanceBudget.packageSize(packageFile));
        metrics.addAll(profile.metrics().subList(1, profile.metrics().size()));
        // Both branches use the same id, so the position and the id of this entry are the same
        // whether or not the smoke run is requested; a requested run makes 50 dispatches.
        metrics.add(bridgeSmoke
                ? MelsarenPerformanceBudget.bridgeSmoke(50)
                : MelsarenPerformanceMetric.pending(
                "bridge-response-under-100ms",
                "Bridge response under 100 ms",
                MelsarenPerformanceBudget.BRIDGE_RESPONSE_MILLIS,
                "ms",
                "No bridge smoke run requested.",
                "melsaren test performance --bridge-smoke",
                "Simple bridge calls should stay under 100 ms."
        ));
        return new MelsarenPerformanceReport(profile, metrics);
    }

    public MelsarenPerformanceProfile profile() {
        return profile;
    }

    public List<MelsarenPerformanceMetric> metrics() {
        return metrics;
    }

    /**
     * Scans the whole list on each call; the summary line makes three scans, one per status.
     */
    public long count(MelsarenPerformanceStatus status) {
        return metrics.stream().filter(metric -> metric.status() == status).count();
    }

    public String toMarkdown() {
        StringBuilder out = new StringBuilder();
        out.append("# MelsarenOS Phase 20 Performance Checklist\n\n");
        out.append("Generated: ").append(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now())).append("\n\n");
        // The budget line is printed from the Budget constants, so it changes whenever those
        // constants change.
        out.append("Budgets: small app < ").append(MelsarenPerformanceBudget.humanBytes(MelsarenPerformanceBudget.SMALL_APP_PACKAGE_BYTES))
                .append(", medium app < ").append(MelsarenPerformanceBudget.humanBytes(MelsarenPerformanceBudget.MEDIUM_APP_PACKAGE_BYTES))
                .append(", system cold start < ").append(MelsarenPerformanceBudget.SYSTEM_APP_COLD_START_MILLIS)
                .append(" ms, normal cold start < ").append(MelsarenPerformanceBudget.NORMAL_APP_COLD_START_MILLIS)
                .append(" ms, bridge response < ").append(MelsarenPerformanceBudget.BRIDGE_RESPONSE_MILLIS)
                .append(" ms.\n\n");
        out.append("Summary: ")
                .append(count(MelsarenPerformanceStatus.PASS)).append(" pass, ")
                .append(count(MelsarenPerformanceStatus.PENDING)).append(" pending, ")
                .append(count(MelsarenPerformanceStatus.FAIL)).append(" fail.\n\n");
        // Used memory is total minus free, clamped at zero; the three values come from separate
        // Runtime calls.
        out.append("JVM memory snapshot: used ")
                .append(MelsarenPerformanceBudget.humanBytes(usedMemoryBytes()))
                .append(" of ").append(MelsarenPerformanceBudget.humanBytes(Runtime.getRuntime().totalMemory()))
                .append(" allocated; max ").append(MelsarenPerformanceBudget.humanBytes(Runtime.getRuntime().maxMemory()))
                .append(".\n\n");
        out.append("## Runtime Performance\n\n");
        for (MelsarenPerformanceMetric metric : metrics) {
            // The box is ticked only for PASS, so pending and failed metrics both show an empty
            // box and differ only in their status label.
            out.append("- [")
                    .append(metric.status() == MelsarenPerformanceStatus.PASS ? "x" : " ")
                    .append("] ").append(metric.name())
                    .append(" (`").append(metric.id()).append("`)")
                    .append(" - ").append(metric.status().label());
            // The -1 actual value of pending metrics is omitted, while the Long.MAX_VALUE of a
            // read failure or bridge error is printed in full.
            if (metric.actual() >= 0) {
                out.append("; actual: ").append(metric.actual()).append(' ').append(metric.unit());
            }
            if (metric.target() >= 0) {
                out.append("; target: ").append(metric.target()).append(' ').append(metric.unit());
            }
            // Empty evidence, command and notes fields are left out entirely instead of being
            // printed as blank labels.
            if (!metric.evidence().isBlank()) {
                out.append("; evidence: ").append(metric.evidence());
            }
            if (!metric.command().isBlank()) {
                out.append("; command: `").append(metric.command()).append('`');
            }
            if (!metric.notes().isBlank()) {
                out.append("; notes: ").append(metric.notes());
            }
            out.append('\n');
        }
        return out.toString();
    }

    /**
     * Unlike the Markdown, the JSON writes every field of every metric, including a -1 actual
     * value. Numbers and booleans are appended without quotes, and the status is written through
     * its id() instead of its label.
     */
    public String toJson() {
        StringBuilder out = new StringBuilder();
        out.append('{');
        out.append("\"phase\":\"Phase 20\",");
        out.append("\"title\":\"Performance Checklist\",");
        out.append("\"generatedAt\":\"").append(escape(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.now()))).append("\",");
        out.append("\"budgets\":{")
                .append("\"smallAppPackageBytes\":").append(MelsarenPerformanceBudget.SMALL_APP_PACKAGE_BYTES).append(',')
                .append("\"mediumAppPackageBytes\":").append(MelsarenPerformanceBudget.MEDIUM_APP_PACKAGE_BYTES).append(',')
                .append("\"systemColdStartMillis\":").append(MelsarenPerformanceBudget.SYSTEM_APP_COLD_START_MILLIS).append(',')
                .append("\"normalColdStartMillis\":").append(MelsarenPerformanceBudget.NORMAL_APP_COLD_START_MILLIS).append(',')
                .append("\"bridgeResponseMillis\":").append(MelsarenPerformanceBudget.BRIDGE_RESPONSE_MILLIS)
                .append("},");
        out.append("\"summary\":{")
                .append("\"total\":").append(metrics.size()).append(',')
                .append("\"pass\":").append(count(MelsarenPerformanceStatus.PASS)).append(',')
                .append("\"pending\":").append(count(MelsarenPerformanceStatus.PENDING)).append(',')
                .append("\"fail\":").append(count(MelsarenPerformanceStatus.FAIL))
                .append("},");
        // The four memory values are read one after another, so garbage collection between the
        // reads can make usedBytes differ slightly from totalBytes minus freeBytes.
        Runtime runtime = Runtime.getRuntime();
        out.append("\"jvmMemory\":{")
                .append("\"maxBytes\":").append(runtime.maxMemory()).append(',')
                .append("\"totalBytes\":").append(runtime.totalMemory()).append(',')
                .append("\"freeBytes\":").append(runtime.freeMemory()).append(',')
                .append("\"usedBytes\":").append(usedMemoryBytes())
                .append("},");
        out.append("\"profile\":{")
                .append("\"webViewPreload\":").append(profile.webViewPreload()).append(',')
                .append("\"lazyLoading\":").append(profile.lazyLoading()).append(',')
                .append("\"imageCompression\":").append(profile.imageCompression()).append(',')
                .append("\"webpSupport\":").append(profile.webpSupport()).append(',')
                .append("\"fontOptimization\":").append(profile.fontOptimization()).append(',')
                .append("\"cacheStrategy\":\"").append(escape(profile.cacheStrategy())).append("\",")
                .append("\"memoryMonitoring\":").append(profile.memoryMonitoring()).append(',')
                .append("\"webViewReusePoolSize\":").append(profile.webViewReusePoolSize()).append(',')
                .append("\"backgroundAppSuspension\":").append(profile.backgroundAppSuspension())
                .append("},");
        out.append("\"metrics\":[");
        // The flag places a comma before every element except the first, so the array has no
        // trailing comma.
        boolean first = true;
        for (MelsarenPerformanceMetric metric : metrics) {
            if (!first) {
                out.append(',');
            }
            first = false;
            out.append('{')
                    .append("\"id\":\"").append(escape(metric.id())).append("\",")
                    .append("\"name\":\"").append(escape(metric.name())).append("\",")
                    .append("\"status\":\"").append(metric.status().id()).append("\",")
                    .append("\"actual\":").append(metric.actual()).append(',')
                    .append("\"target\":").append(metric.target()).append(',')
                    .append("\"unit\":\"").append(escape(metric.unit())).append("\",")
                    .append("\"evidence\":\"").append(escape(metric.evidence())).append("\",")
                    .append("\"command\":\"").append(escape(metric.command())).append("\",")
                    .append("\"notes\":\"").append(escape(metric.notes())).append("\"")
                    .append('}');
        }
        out.append("]}");
        return out.toString();
    }

    private static long usedMemoryBytes() {
        Runtime runtime = Runtime.getRuntime();
        return Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
    }

    private static String escape(String value) {
        String safe = value == null ? "" : value;
        StringBuilder out = new StringBuilder(safe.length() + 16);
        for (int i = 0; i < safe.length(); i++) {
            char ch = safe.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        return out.toString();
    }
}
