package io.melsaren.nativeui;

import java.util.Objects;

/**
 * Coverage of one component tag on one platform. The surface names the native views used, and is
 * empty when there is no mapping.
 */
public record NativeComponentCoverage(
    String tag,
    String category,
    NativeComponentStatus status,
    String nativeSurface,
    String note
) {
    public NativeComponentCoverage {
        tag = Objects.requireNonNull(tag, "tag").trim();
        category = category == null ? "" : category.trim();
        status = Objects.requireNonNull(status, "status");
        nativeSurface = nativeSurface == null ? "" : nativeSurface.trim();
        note = note == null ? "" : note.trim();
    }
}
