/*
 * Holds the package-size and timing budgets and builds the two metrics that can be measured here.
 * packageSize reads the size of one package file and checks it against the medium-app limit.
 * bridgeSmoke times repeated in-process dispatches through a router with a single route and checks
 * the slowest call against the bridge budget. humanBytes formats byte counts for both metrics'
 * notes and for the report. All members are static and no state is shared between calls.
 */
package io.melsaren.runtime.performance;

import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.bridge.BridgeRouter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public final class MelsarenPerformanceBudget {
    /**
     * 5 MiB (5,242,880 bytes), used only to label a package "small" in the notes; pass or fail is
     * always decided against the medium limit.
     */
    public static final long SMALL_APP_PACKAGE_BYTES = 5L * 1024L * 1024L;
    public static final long MEDIUM_APP_PACKAGE_BYTES = 20L * 1024L * 1024L;
    /**
     * The two cold-start budgets are not measured in this class; the report uses them as targets
     * for pending metrics.
     */
    public static final long SYSTEM_APP_COLD_START_MILLIS = 1_500L;
    public static final long NORMAL_APP_COLD_START_MILLIS = 2_500L;
    public static final long BRIDGE_RESPONSE_MILLIS = 100L;

    private MelsarenPerformanceBudget() {}

    public static MelsarenPerformanceMetric packageSize(Path packageFile) {
        // A null path is handled before toAbsolutePath is called, and the normalized absolute form
        // is what later appears in the evidence and command text.
        Path target = packageFile == null ? null : packageFile.toAbsolutePath().normalize();
        // A null path, a missing path and a directory all give PENDING rather than FAIL, with the
        // medium limit kept as the target.
        if (target == null || !Files.isRegularFile(target)) {
            return MelsarenPerformanceMetric.pending(
                    "app-bundle-size-limit",
                    "App bundle size limit",
                    MEDIUM_APP_PACKAGE_BYTES,
                    "bytes",
                    "No package file supplied.",
                    "melsaren test performance --package <file.jvlpkg>",
                    "Small app target is " + humanBytes(SMALL_APP_PACKAGE_BYTES)
                            + "; medium app target is " + humanBytes(MEDIUM_APP_PACKAGE_BYTES) + "."
            );
        }
        try {
            long bytes = Files.size(target);
            // Example: a 6 MiB file (6,291,456 bytes) is above 5,242,880 and at most 20,971,520,
            // so it is labelled "medium" and still passes. A file of exactly 20,971,520 bytes
            // passes, and one byte more is "oversized" and fails.
            String classification = bytes <= SMALL_APP_PACKAGE_BYTES
                    ? "small"
                    : bytes <= MEDIUM_APP_PACKAGE_BYTES ? "medium" : "oversized";
            return MelsarenPerformanceMetric.passOrFail(
                    "app-bundle-size-limit",
                    "App bundle size limit",
                    bytes,
                    MEDIUM_APP_PACKAGE_BYTES,
                    "bytes",
                    target.toString(),
                    "melsaren test performance --package " + target,
                    "Package is " + classification + " at " + humanBytes(bytes)
                            + ". Small target: " + humanBytes(SMALL_APP_PACKAGE_BYTES)
                            + "; medium target: " + humanBytes(MEDIUM_APP_PACKAGE_BYTES) + "."
            );
        } catch (IOException e) {
            // A read error reports Long.MAX_VALUE as actual so that it sits above any target, and
            // it sets FAIL directly instead of going through passOrFail.
            return new MelsarenPerformanceMetric(
                    "app-bundle-size-limit",
                    "App bundle size limit",
                    MelsarenPerformanceStatus.FAIL,
                    Long.MAX_VALUE,
                    MEDIUM_APP_PACKAGE_BYTES,
                    "bytes",
                    target.toString(),
                    "melsaren test performance --package " + target,
                    "Could not read package size: " + e.getMessage()
            );
        }
    }

    public static MelsarenPerformanceMetric bridgeSmoke(int iterations) {
        // Zero or negative counts are raised to 1, so the average below never divides by zero.
        int safeIterations = Math.max(1, iterations);
        // A new router is built on each call, with one handler that echoes the request id and a
        // fixed JSON body, so the timing covers only the router's dispatch overhead.
        BridgeRouter router = BridgeRouter.empty()
                .register("storage.local", incoming -> BridgeResponse.ok(incoming.id(), "{\"pong\":true}"));
        BridgeRequest request = new BridgeRequest(
                "perf_bridge",
                "one.nextera.performance",
                "storage.local",
                "ping",
                "{}",
                ""
        );
        long totalNanos = 0L;
        long maxNanos = 0L;
        for (int i = 0; i < safeIterations; i++) {
            long started = System.nanoTime();
            // Only the dispatch call is timed; building the request and checking the response fall
            // outside the timed span.
            BridgeResponse response = router.dispatch(request);
            long elapsed = System.nanoTime() - started;
            // The first non-ok response ends the loop and returns FAIL with the response JSON as
            // evidence; any timings already gathered are discarded.
            if (!response.ok()) {
                return new MelsarenPerformanceMetric(
                        "bridge-response-under-100ms",
                        "Bridge response under 100 ms",
                        MelsarenPerformanceStatus.FAIL,
                        Long.MAX_VALUE,
                        BRIDGE_RESPONSE_MILLIS,
                        "ms",
                        response.toJson(),
                        "melsaren test performance --bridge-smoke",
                        "Bridge smoke handler returned an error."
                );
            }
            totalNanos += elapsed;
            maxNanos = Math.max(maxNanos, elapsed);
        }
        // Example: 50 calls that take 2,500,000 ns in total give 2.5 ms / 50 = 0.05 ms, which
        // rounds to 0.
        long averageMillis = Math.max(0L, Math.round((totalNanos / 1_000_000.0) / safeIterations));
        // The maximum is rounded to whole milliseconds: 100.4 ms becomes 100 and passes, while
        // 100.5 ms becomes 101 and fails.
        long maxMillis = Math.max(0L, Math.round(maxNanos / 1_000_000.0));
        return MelsarenPerformanceMetric.passOrFail(
                "bridge-response-under-100ms",
                "Bridge response under 100 ms",
                maxMillis,
                BRIDGE_RESPONSE_MILLIS,
                "ms",
                "average=" + averageMillis + "ms, max=" + maxMillis + "ms, iterations=" + safeIterations,
                "melsaren test performance --bridge-smoke",
                "Simple in-process bridge calls use the max observed time for the budget check."
        );
    }

    /**
     * Values under 1024 print exactly with "B"; larger values print as KiB, or as MiB once they
     * reach 1024 KiB, always with two decimals and never above MiB. Locale.ROOT keeps the dot as
     * the decimal separator. Examples: 1536 gives "1.50 KiB" and 5,242,880 gives "5.00 MiB". A
     * negative value falls into the first branch.
     */
    public static String humanBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double value = bytes / 1024.0;
        String unit = "KiB";
        if (value >= 1024.0) {
            value = value / 1024.0;
            unit = "MiB";
        }
        return String.format(Locale.ROOT, "%.2f %s", value, unit);
    }
}
