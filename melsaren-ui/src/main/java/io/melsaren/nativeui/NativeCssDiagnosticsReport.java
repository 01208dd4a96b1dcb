/*
 * Immutable counters and diagnostics from one native render's CSS pass. The constructor rejects
 * negative counts and snapshots the diagnostic list, and hasWarnings scans that snapshot.
 */
package io.melsaren.nativeui;

import java.util.List;
import java.util.Objects;

/**
 * Zusammenfassung einfacher CSS-Diagnosen für einen Native-Render-Lauf.
 */
public final record NativeCssDiagnosticsReport(
    int classTokenCount,
    int inlineStyleDeclarationCount,
    int tokenReferenceCount,
    List<NativeCssDiagnostic> diagnostics
) {
    public NativeCssDiagnosticsReport {
        // Zero is allowed for every counter; only values below zero fail, and the first failing
        // counter in this order is the one reported.
        if (classTokenCount < 0) {
            throw new IllegalArgumentException("classTokenCount cannot be negative");
        }
        if (inlineStyleDeclarationCount < 0) {
            throw new IllegalArgumentException("inlineStyleDeclarationCount cannot be negative");
        }
        if (tokenReferenceCount < 0) {
            throw new IllegalArgumentException("tokenReferenceCount cannot be negative");
        }
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
    }

    /**
     * Prüft, ob mindestens eine Diagnose mit Warnstufe vorhanden ist.
     */
    public boolean hasWarnings() {
        // An empty diagnostic list yields false.
        return diagnostics.stream().anyMatch(NativeCssDiagnostic::warning);
    }
}
