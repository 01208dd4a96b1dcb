/*
 * Immutable result of a native render as a node tree plus warnings, actions and fallback islands.
 * The constructor snapshots each list, and the three-argument form supplies an empty
 * fallback-island list.
 */
package io.melsaren.nativeui;

import java.util.List;
import java.util.Objects;

/**
 * Ergebnis eines Native-Renderlaufs als Baum.
 */
public final record NativeTreeResult(
    NativeNode root,
    List<String> warnings,
    List<String> actions,
    List<MelsarenNativeFallbackIsland> fallbackIslands
) {
    public NativeTreeResult(NativeNode root, List<String> warnings, List<String> actions) {
        this(root, warnings, actions, List.of());
    }

    /**
     * Because the lists are copied, later changes to the passed lists are not seen. A null list,
     * or a list holding null, fails here with NullPointerException.
     */
    public NativeTreeResult {
        root = Objects.requireNonNull(root, "root");
        warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings"));
        actions = List.copyOf(Objects.requireNonNull(actions, "actions"));
        fallbackIslands = List.copyOf(Objects.requireNonNull(fallbackIslands, "fallbackIslands"));
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public boolean hasActions() {
        return !actions.isEmpty();
    }

    public boolean hasFallbackIslands() {
        return !fallbackIslands.isEmpty();
    }
}
