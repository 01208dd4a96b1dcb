/*
 * Turns a native view tree into an AndroidNativeBindingPlan for one route. The plan holds a copy
 * of the tree in which each node with a mappable binding has a valid android:id, plus one
 * AndroidNativeBinding record per binding, in depth-first order with each parent before its
 * children. compile first gathers every valid id already in the tree so that generated ids cannot
 * clash. compileNode then walks the tree, asks androidTarget which Android attribute each binding
 * drives, and assigns ids from one counter shared across the walk.
 */
package io.melsaren.nativeui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AndroidNativeBindingCompiler {
    /**
     * Widgets that can carry text; they decide where text, label, hint and interpolation bindings
     * apply.
     */
    private static final Set<String> TEXT_VIEW_NAMES = Set.of(
            "TextView",
            "Button",
            "EditText",
            "CheckBox",
            "RadioButton",
            "Switch"
    );
    private static final Set<String> CHECKED_VIEW_NAMES = Set.of(
            "CheckBox",
            "RadioButton",
            "Switch"
    );
    private static final Set<String> PROGRESS_VIEW_NAMES = Set.of(
            "ProgressBar",
            "SeekBar"
    );

    AndroidNativeBindingPlan compile(String route, NativeNode root) {
        Set<String> usedIds = new LinkedHashSet<>();
        collectIds(root, usedIds);

        List<AndroidNativeBinding> bindings = new ArrayList<>();
        Counter counter = new Counter();
        NativeNode plannedRoot = compileNode(route, root, bindings, usedIds, counter);
        return new AndroidNativeBindingPlan(plannedRoot, bindings);
    }

    private NativeNode compileNode(
            String route,
            NativeNode node,
            List<AndroidNativeBinding> out,
            Set<String> usedIds,
            Counter counter
    ) {
        List<BindingTarget> targets = bindingTargets(node);
        Map<String, String> attrs = new LinkedHashMap<>(node.attributes());
        // An id that androidId rejects, such as @+id/MyView, counts as missing, so a bound node
        // with that id gets a generated one in its place.
        String viewId = androidId(attrs.get("android:id"));
        // Nodes without a mappable binding keep their attributes as they are, even when they have
        // no id.
        if (!targets.isEmpty() && viewId.isBlank()) {
            viewId = nextBindingId(node.metadata().sourceTag(), usedIds, counter);
            attrs.put("android:id", "@+id/" + viewId);
        }
        for (BindingTarget target : targets) {
            out.add(new AndroidNativeBinding(
                    route,
                    viewId,
                    node.metadata().sourceTag(),
                    target.binding().kind(),
                    target.binding().name(),
                    target.androidTarget(),
                    target.binding().expression()
            ));
        }
        List<NativeNode> children = new ArrayList<>(node.children().size());
        for (NativeNode child : node.children()) {
            children.add(compileNode(route, child, out, usedIds, counter));
        }
        // A new node is built from the copied attributes and the compiled children, so the input
        // tree is not altered here.
        return NativeNode.element(node.name(), attrs, node.metadata(), children);
    }

    private static List<BindingTarget> bindingTargets(NativeNode node) {
        List<BindingTarget> targets = new ArrayList<>();
        for (NativeBinding binding : node.metadata().bindings()) {
            String androidTarget = androidTarget(node, binding);
            // A binding that maps to no Android attribute is dropped, so it neither produces a
            // record nor forces an id.
            if (!androidTarget.isBlank()) {
                targets.add(new BindingTarget(binding, androidTarget));
            }
        }
        return targets;
    }

    private static String androidTarget(NativeNode node, NativeBinding binding) {
        if (binding.expression().isBlank()) {
            return "";
        }
        if (binding.kind() == NativeBindingKind.DIRECTIVE) {
            if ("model".equals(binding.name())) {
                if ("EditText".equals(node.name())) {
                    return "android:text";
                }
                if (CHECKED_VIEW_NAMES.contains(node.name())) {
                    return "android:checked";
                }
                if ("SeekBar".equals(node.name())) {
                    return "android:progress";
                }
                // A color picker's model is shown as the view's text.
                if (supportsText(node) && "j-color-picker".equals(node.metadata().sourceTag())) {
                    return "android:text";
                }
                return "";
            }
            // Besides model, only the if and show directives map, both to visibility; any other
            // directive is ignored.
            if (!"if".equals(binding.name()) && !"show".equals(binding.name())) {
                return "";
            }
            return "android:visibility";
        }
        if (binding.kind() == NativeBindingKind.INTERPOLATION) {
            return supportsText(node) && "android:text".equals(binding.target())
                    ? "android:text"
                    : "";
        }
        if (binding.kind() != NativeBindingKind.BOUND_ATTRIBUTE) {
            return "";
        }
        // The name is lowercased, so Title matches title. The checks run in order and the first
        // match wins. On a CheckBox, model-value goes to android:checked, but on a CheckBox from
        // j-editor it goes to android:text. value goes to android:text on text widgets and to
        // android:progress on ProgressBar or SeekBar, which are not text widgets.
        String name = binding.name().toLowerCase(Locale.ROOT);
        if (supportsText(node) && Set.of("text", "label", "title", "value").contains(name)) {
            return "android:text";
        }
        if (supportsText(node)
                && Set.of("j-color-picker", "j-editor").contains(node.metadata().sourceTag())
                && "model-value".equals(name)) {
            return "android:text";
        }
        if (supportsText(node) && Set.of("hint", "placeholder").contains(name)) {
            return "android:hint";
        }
        if (CHECKED_VIEW_NAMES.contains(node.name()) && Set.of("checked", "selected", "model-value").contains(name)) {
            return "android:checked";
        }
        if (PROGRESS_VIEW_NAMES.contains(node.name()) && Set.of("value", "progress", "model-value").contains(name)) {
            return "android:progress";
        }
        // enabled and visible map on any widget.
        if ("enabled".equals(name)) {
            return "android:enabled";
        }
        if ("visible".equals(name)) {
            return "android:visibility";
        }
        return "";
    }

    private static boolean supportsText(NativeNode node) {
        return TEXT_VIEW_NAMES.contains(node.name());
    }

    private static void collectIds(NativeNode node, Set<String> ids) {
        String id = androidId(node.attributes().get("android:id"));
        if (!id.isBlank()) {
            ids.add(id);
        }
        for (NativeNode child : node.children()) {
            collectIds(child, ids);
        }
    }

    private static String androidId(String value) {
        String id = value == null ? "" : value.trim();
        // Only the part after the last slash is kept: @+id/submit_btn gives submit_btn. A trailing
        // slash keeps the whole value, which then fails the pattern, so @+id/ comes back empty, as
        // does any id with capitals or dashes.
        int slash = id.lastIndexOf('/');
        if (slash >= 0 && slash < id.length() - 1) {
            id = id.substring(slash + 1);
        }
        return id.matches("[a-z][a-z0-9_]*") ? id : "";
    }

    /**
     * Numbers that would clash are skipped. The tag "j-button" gives melsaren_binding_j_button_1,
     * or _2 if _1 is already taken.
     */
    private static String nextBindingId(String sourceTag, Set<String> usedIds, Counter counter) {
        // The counter is shared by every tag within one compile call, so after a j-button takes
        // _1, a j-text node gets melsaren_binding_j_text_2. The add call both checks the candidate
        // and reserves it.
        String base = androidResourceName("melsaren_binding_" + sourceTag);
        String candidate;
        do {
            candidate = base + "_" + counter.next();
        } while (!usedIds.add(candidate));
        return candidate;
    }

    /**
     * For example, "melsaren_binding_My Tag!" becomes melsaren_binding_my_tag: the text is
     * lowercased, invalid runs become "_", repeated underscores are collapsed, and underscores at
     * either end are trimmed.
     */
    private static String androidResourceName(String raw) {
        String normalized = raw == null ? "" : raw.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_");
        normalized = normalized.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        // Input that normalizes to nothing falls back to melsaren_binding, and a non-letter start
        // gets a j_ prefix, so the result always begins with a letter.
        if (normalized.isBlank()) {
            return "melsaren_binding";
        }
        if (!Character.isLetter(normalized.charAt(0))) {
            return "j_" + normalized;
        }
        return normalized;
    }

    private record BindingTarget(NativeBinding binding, String androidTarget) {
    }

    private static final class Counter {
        /**
         * Starts at zero, so the first next call returns 1.
         */
        private int value;

        int next() {
            return ++value;
        }
    }
}
