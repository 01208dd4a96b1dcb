package io.melsaren.nativeui;

import io.melsaren.ui.components.JComponentRegistry;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeReportsTest {

    @Test
    void coverageReportsCountEveryRegisteredComponent() {
        NativeCoverageReport android = MelsarenNativeCoverage.android();
        assertEquals(JComponentRegistry.standard().size(), android.total());
        assertEquals(android.total(), Arrays.stream(NativeComponentStatus.values()).mapToLong(android::count).sum());
        assertEquals(NativeComponentStatus.NATIVE, status(android, "j-button"));
        assertEquals(NativeComponentStatus.PARTIAL, status(android, "j-card"));
        assertEquals(NativeComponentStatus.CUSTOM, status(android, "j-flow"));
        assertTrue(android.byStatus(NativeComponentStatus.FALLBACK).stream().allMatch(c -> c.nativeSurface().isEmpty()));

        NativeCoverageReport ios = MelsarenNativeCoverage.platform(NativePlatform.IOS);
        assertEquals("ios", ios.platform());
        assertEquals(NativeComponentStatus.PARTIAL, status(ios, "j-editor"));
        assertEquals(NativeComponentStatus.FALLBACK, status(ios, "j-spinner"));
    }

    @Test
    void cssDiagnosticsWarnOnStylesNativeRenderersCannotMap() {
        NativeCssDiagnosticsReport report = new MelsarenNativeCssDiagnostics().analyze(
            "<div class=\"j-card fancy\" style=\"color: var(--fg); display: flex\" :class=\"{ on: active }\">"
                + "<p style=\"color: red\">x</p></div>");
        assertEquals(2, report.classTokenCount());
        assertEquals(3, report.inlineStyleDeclarationCount());
        assertEquals(1, report.tokenReferenceCount());
        assertEquals(List.of("class:fancy", "bound-class:{ on: active }", "style:display: flex", "style:color: red"),
            report.diagnostics().stream().map(d -> d.kind() + ":" + d.value()).toList());
        assertTrue(report.hasWarnings());

        assertFalse(new MelsarenNativeCssDiagnostics()
            .analyze("<div class=\"j-card row\" style=\"display: none\"></div>").hasWarnings());
    }

    private static NativeComponentStatus status(NativeCoverageReport report, String tag) {
        return report.components().stream().filter(c -> c.tag().equals(tag)).findFirst().orElseThrow().status();
    }
}
