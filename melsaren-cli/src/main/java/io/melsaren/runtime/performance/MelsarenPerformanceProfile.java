/*
 * Describes which performance features are switched on, plus a cache-strategy text and a WebView
 * reuse-pool size, and turns that configuration into nine pass/fail checklist metrics. Nothing is
 * measured here: each metric only reflects a configured value. standard() supplies the all-enabled
 * profile that the report uses. The order of the metrics list matters, because the report inserts
 * its package-size metric after the first entry.
 */
package io.melsaren.runtime.performance;

import java.util.List;

public record MelsarenPerformanceProfile(
        boolean webViewPreload,
        boolean lazyLoading,
        boolean imageCompression,
        boolean webpSupport,
        boolean fontOptimization,
        String cacheStrategy,
        boolean memoryMonitoring,
        int webViewReusePoolSize,
        boolean backgroundAppSuspension
) {
    public MelsarenPerformanceProfile {
        // A null or whitespace-only strategy becomes empty, which makes the cache-strategy metric
        // fail.
        cacheStrategy = cacheStrategy == null ? "" : cacheStrategy.trim();
    }

    public static MelsarenPerformanceProfile standard() {
        // The arguments follow the component order. The pool size of 2 is above zero, so every one
        // of the nine metrics passes for this profile.
        return new MelsarenPerformanceProfile(
                true,
                true,
                true,
                true,
                true,
                "local-first assets, app-scoped cache, explicit cache clear",
                true,
                2,
                true
        );
    }

    /**
     * Each call builds a new immutable list with the same nine entries; callers index into it, so
     * webview-preload must stay first.
     */
    public List<MelsarenPerformanceMetric> metrics() {
        // Most entries pass on their boolean field alone. The cache-strategy entry passes when the
        // trimmed text is non-empty and uses that text as its evidence, and the reuse-pool entry
        // passes when the size is above zero.
        return List.of(
                flag("webview-preload", "WebView preload", webViewPreload,
                        "Android shell creates WebView before loading app assets.",
                        "scripts/dev-settings-android-emulator-demo.sh --headless --smoke",
                        "Preload is validated during Android shell smoke runs."),
                flag("lazy-loading", "Lazy loading", lazyLoading,
                        "j-lazy component and loading=\"lazy\" image support.",
                        "./mvnw -q -pl melsaren-ui-components -Dtest=JLazyTest test",
                        "Apps should keep secondary panels and media behind lazy boundaries."),
                flag("image-compression", "Image compression", imageCompression,
                        "Package policy prefers compressed media assets.",
                        "melsaren test performance --package <file.jvlpkg>",
                        "Large uncompressed image payloads should fail review."),
                flag("webp-support", "WebP support", webpSupport,
                        "Media/file plugin paths accept .webp assets.",
                        "scripts/build-notes-apk.sh --skip-aab",
                        "System apps should prefer WebP for raster image assets."),
                flag("font-optimization", "Font optimization", fontOptimization,
                        "Self-hosted font presets and runtime size reporting.",
                        "npm run runtime:size",
                        "Use constrained weights and avoid shipping unused fonts."),
                flag("cache-strategy", "Cache strategy", !cacheStrategy.isBlank(),
                        cacheStrategy,
                        "melsaren devmode clear-cache <app-id>",
                        "Runtime reports include data/cache byte usage."),
                flag("memory-monitoring", "Memory monitoring", memoryMonitoring,
                        "Performance report records JVM memory snapshot.",
                        "melsaren test performance --json",
                        "Android memory telemetry should be added to device-lab runs."),
                flag("webview-reuse-pool", "WebView reuse pool", webViewReusePoolSize > 0,
                        "Configured pool size: " + webViewReusePoolSize,
                        "melsaren test performance",
                        "AOSP host should keep warm WebView containers for recently opened Melsaren apps."),
                flag("background-app-suspension", "Background app suspension", backgroundAppSuspension,
                        "Runtime lifecycle supports pause, stop, destroy, and crash states.",
                        "./mvnw -q -pl melsaren-runtime -Dtest=MelsarenAppSessionTest test",
                        "Background WebViews should be paused or stopped outside foreground use.")
        );
    }

    /**
     * Turns one condition into a metric. An enabled feature becomes a 1-of-1 pass, and a disabled
     * one becomes FAIL with actual 0 and target 1.
     */
    private static MelsarenPerformanceMetric flag(String id,
                                                 String name,
                                                 boolean pass,
                                                 String evidence,
                                                 String command,
                                                 String notes) {
        if (pass) {
            return MelsarenPerformanceMetric.pass(id, name, evidence, command, notes);
        }
        // FAIL is set directly because passOrFail with actual 0 and target 1 would compare 0 <= 1
        // and return PASS.
        return new MelsarenPerformanceMetric(
                id,
                name,
                MelsarenPerformanceStatus.FAIL,
                0L,
                1L,
                "enabled",
                evidence,
                command,
                notes
        );
    }
}
