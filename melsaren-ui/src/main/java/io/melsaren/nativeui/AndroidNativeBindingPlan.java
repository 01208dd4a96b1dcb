/*
 * Pairs the rewritten view tree with its binding records; the constructor rejects nulls and stores
 * the bindings as an unmodifiable copy.
 */
package io.melsaren.nativeui;

import java.util.List;
import java.util.Objects;

public record AndroidNativeBindingPlan(
        NativeNode root,
        List<AndroidNativeBinding> bindings
) {
    public AndroidNativeBindingPlan {
        root = Objects.requireNonNull(root, "root");
        bindings = List.copyOf(Objects.requireNonNull(bindings, "bindings"));
    }

    public boolean hasBindings() {
        return !bindings.isEmpty();
    }
}
