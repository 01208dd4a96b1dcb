/*
 * Builds coverage reports that classify every component returned by JComponentRegistry.standard(),
 * in registry order, as NATIVE, PARTIAL, CUSTOM or FALLBACK for one target platform. Each row also
 * carries the native surface name it maps to and an explanatory note. Android is classified from
 * three fixed lookup tables, checked in a set order. The other platforms go through a per-platform
 * tag switch, then a container set shared by those platforms, then two tag lists that split mapped
 * tags into full and partial and unmapped tags into custom and fallback. All lookup data is
 * immutable and static, so the methods can be called in any order and from any thread.
 */
package io.melsaren.nativeui;

import io.melsaren.ui.components.ComponentDefinition;
import io.melsaren.ui.components.JComponentRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;

/// Static component-to-platform coverage reports for Melsaren native export targets.
public final class MelsarenNativeCoverage {

    /**
     * Android tags that get NATIVE status. androidComponent checks this map first, so a tag listed
     * here wins over any other Android table. Each value names the Android view class, and a slash
     * joins alternatives, as in "TextView/ImageView" for j-avatar. Map.ofEntries rejects duplicate
     * keys, so a repeated tag fails at class initialisation.
     */
    private static final Map<String, String> NATIVE_ANDROID = Map.ofEntries(
            Map.entry("j-button", "Button"),
            Map.entry("j-icon-button", "Button"),
            Map.entry("j-input", "EditText"),
            Map.entry("j-textarea", "EditText"),
            Map.entry("j-checkbox", "CheckBox"),
            Map.entry("j-radio", "RadioButton"),
            Map.entry("j-toggle", "Switch"),
            Map.entry("j-img", "ImageView"),
            Map.entry("j-avatar", "TextView/ImageView"),
            Map.entry("j-badge", "TextView"),
            Map.entry("j-chip", "TextView"),
            Map.entry("j-toolbar-title", "TextView"),
            Map.entry("j-space", "View"),
            Map.entry("j-item-label", "TextView"),
            Map.entry("j-slider", "SeekBar"),
            Map.entry("j-date-picker", "DatePicker"),
            Map.entry("j-time-picker", "TimePicker"),
            Map.entry("j-progress", "ProgressBar"),
            Map.entry("j-linear-progress", "ProgressBar"),
            Map.entry("j-circular-progress", "ProgressBar"),
            Map.entry("j-spinner", "ProgressBar"),
            Map.entry("j-separator", "View"));

    /**
     * Android tags that get PARTIAL status, consulted only after the NATIVE map and the
     * spinner-prefix check miss. Some tags differ across platforms: j-select and j-range are
     * partial here but count as full native elsewhere through fullNativeTag. j-editor and j-video
     * are partial here, yet customNativeTag also lists them. On the other platforms they get a
     * surface from the switches first, so they come out PARTIAL there as well.
     */
    private static final Map<String, String> PARTIAL_ANDROID = Map.ofEntries(
            Map.entry("j-app", "LinearLayout"),
            Map.entry("j-layout", "LinearLayout"),
            Map.entry("j-page", "LinearLayout"),
            Map.entry("j-section", "LinearLayout"),
            Map.entry("j-page-container", "LinearLayout"),
            Map.entry("j-page-sticky", "LinearLayout"),
            Map.entry("j-page-scroller", "LinearLayout"),
            Map.entry("j-header", "LinearLayout"),
            Map.entry("j-footer", "LinearLayout"),
            Map.entry("j-drawer", "LinearLayout"),
            Map.entry("j-bar", "LinearLayout"),
            Map.entry("j-card", "LinearLayout"),
            Map.entry("j-card-section", "LinearLayout"),
            Map.entry("j-card-actions", "LinearLayout"),
            Map.entry("j-row", "LinearLayout"),
            Map.entry("j-col", "LinearLayout"),
            Map.entry("j-toolbar", "LinearLayout"),
            Map.entry("j-list", "LinearLayout"),
            Map.entry("j-list-item", "LinearLayout"),
            Map.entry("j-item", "LinearLayout"),
            Map.entry("j-item-section", "LinearLayout"),
            Map.entry("j-button-group", "LinearLayout/Button"),
            Map.entry("j-button-dropdown", "LinearLayout/Button"),
            Map.entry("j-button-toggle", "LinearLayout/ToggleButton"),
            Map.entry("j-tabs", "HorizontalScrollView/LinearLayout/Button"),
            Map.entry("j-tab", "Button"),
            Map.entry("j-route-tab", "Button"),
            Map.entry("j-tab-panels", "LinearLayout"),
            Map.entry("j-tab-panel", "LinearLayout"),
            Map.entry("j-menu", "LinearLayout"),
            Map.entry("j-dropdown", "LinearLayout/Button"),
            Map.entry("j-breadcrumbs", "LinearLayout"),
            Map.entry("j-breadcrumb", "TextView/Button"),
            Map.entry("j-pagination", "LinearLayout/Button"),
            Map.entry("j-stepper", "LinearLayout"),
            Map.entry("j-step", "LinearLayout/TextView"),
            Map.entry("j-stepper-navigation", "LinearLayout/Button"),
            Map.entry("j-select", "Spinner"),
            Map.entry("j-option-group", "LinearLayout/RadioGroup"),
            Map.entry("j-field", "LinearLayout"),
            Map.entry("j-file", "Button"),
            Map.entry("j-form", "LinearLayout"),
            Map.entry("j-editor", "EditText"),
            Map.entry("j-color-picker", "LinearLayout/View/TextView"),
            Map.entry("j-icon", "TextView"),
            Map.entry("j-fabric-icon", "TextView"),
            Map.entry("j-chat-message", "LinearLayout/TextView"),
            Map.entry("j-video", "LinearLayout/VideoView"),
            Map.entry("j-responsive", "FrameLayout"),
            Map.entry("j-parallax", "FrameLayout/ImageView"),
            Map.entry("j-calendar", "LinearLayout/TextView"),
            Map.entry("j-calendar-event", "LinearLayout/TextView"),
            Map.entry("j-expansion-panel", "LinearLayout"),
            Map.entry("j-expansion-item", "LinearLayout/TextView"),
            Map.entry("j-virtual-scroll", "ScrollView/LinearLayout"),
            Map.entry("j-popup-proxy", "LinearLayout"),
            Map.entry("j-pull-to-refresh", "LinearLayout/ProgressBar/ScrollView"),
            Map.entry("j-tree", "LinearLayout"),
            Map.entry("j-tree-node", "LinearLayout/TextView"),
            Map.entry("j-timeline", "LinearLayout"),
            Map.entry("j-timeline-entry", "LinearLayout/TextView"),
            Map.entry("j-markup-table", "TableLayout"),
            Map.entry("j-table", "TableLayout"),
            Map.entry("j-tr", "TableRow"),
            Map.entry("j-th", "TextView"),
            Map.entry("j-td", "TextView"),
            Map.entry("j-carousel", "HorizontalScrollView"),
            Map.entry("j-carousel-slide", "LinearLayout"),
            Map.entry("j-carousel-control", "Button"),
            Map.entry("j-alert", "LinearLayout"),
            Map.entry("j-banner", "LinearLayout"),
            Map.entry("j-dialog", "LinearLayout"),
            Map.entry("j-dialog-panel", "LinearLayout"),
            Map.entry("j-dialog-header", "LinearLayout"),
            Map.entry("j-dialog-content", "LinearLayout"),
            Map.entry("j-dialog-footer", "LinearLayout/Button"),
            Map.entry("j-dialog-title", "TextView"),
            Map.entry("j-notify", "LinearLayout/TextView"),
            Map.entry("j-snackbar", "LinearLayout/Button"),
            Map.entry("j-tooltip", "TextView"),
            Map.entry("j-skeleton", "View"),
            Map.entry("j-inner-loading", "LinearLayout/ProgressBar"),
            Map.entry("j-range", "LinearLayout/SeekBar"),
            Map.entry("j-knob", "LinearLayout/SeekBar"),
            Map.entry("j-rating", "RatingBar"),
            Map.entry("j-popup-edit", "EditText"),
            Map.entry("j-uploader", "LinearLayout/Button"),
            Map.entry("j-uploader-add-trigger", "Button"),
            Map.entry("j-intersection", "LinearLayout"),
            Map.entry("j-resize-observer", "LinearLayout"),
            Map.entry("j-scroll-observer", "LinearLayout"),
            Map.entry("j-no-ssr", "LinearLayout"),
            Map.entry("j-lazy", "LinearLayout"),
            Map.entry("j-fab", "LinearLayout/Button"),
            Map.entry("j-fab-action", "Button"));

    /**
     * Android tags reported as CUSTOM with an empty surface, reached only when neither map nor the
     * spinner prefix matched. j-ajax-bar is custom on Android but maps to a progress control on
     * every other platform. Set.of rejects duplicates at class initialisation.
     */
    private static final Set<String> CUSTOM_ANDROID = Set.of(
            "j-ajax-bar", "j-infinite-scroll", "j-splitter", "j-scroll-area", "j-slide-item",
            "j-slide-transition", "j-flow", "j-flow-node", "j-flow-edge", "j-flow-background",
            "j-flow-controls", "j-flow-minimap", "j-flow-panel");

    private MelsarenNativeCoverage() {
    }

    /**
     * Switch expression over the enum with no default, so adding a platform constant stops this
     * compiling until a case is added. A null platform throws NullPointerException.
     */
    public static NativeCoverageReport platform(io.melsaren.nativeui.NativePlatform platform) {
        return switch (platform) {
            case ANDROID -> android();
            case IOS -> ios();
            case DESKTOP -> desktop();
            case UBUNTU_TOUCH -> ubuntuTouch();
            case WINDOWS_MOBILE -> windowsMobile();
        };
    }

    /**
     * Does not go through report(), because nativeSurface deliberately yields an empty surface for
     * ANDROID. Android rows come only from the Android tables, one per registry component.
     */
    public static NativeCoverageReport android() {
        return new NativeCoverageReport("android", JComponentRegistry.standard().stream()
                .map(MelsarenNativeCoverage::androidComponent)
                .toList());
    }

    public static NativeCoverageReport ios() {
        return report(NativePlatform.IOS);
    }

    public static NativeCoverageReport desktop() {
        return report(NativePlatform.DESKTOP);
    }

    public static NativeCoverageReport ubuntuTouch() {
        return report(NativePlatform.UBUNTU_TOUCH);
    }

    public static NativeCoverageReport windowsMobile() {
        return report(NativePlatform.WINDOWS_MOBILE);
    }

    /**
     * Shared path for every non-Android platform: one coverage row per registry component,
     * labelled with the platform's id().
     */
    private static NativeCoverageReport report(NativePlatform platform) {
        return new NativeCoverageReport(platform.id(), JComponentRegistry.standard().stream()
                .map(component -> component(platform, component))
                .toList());
    }

    /**
     * Checks run in a fixed order: NATIVE map, j-spinner- prefix, PARTIAL map, CUSTOM set, then
     * FALLBACK for anything left. For example, "j-map" and "j-chart" appear in none of the Android
     * tables, so they reach the final FALLBACK row.
     */
    private static NativeComponentCoverage androidComponent(ComponentDefinition component) {
        String tag = component.tagName();
        if (NATIVE_ANDROID.containsKey(tag)) {
            return new NativeComponentCoverage(
                    tag,
                    component.category(),
                    NativeComponentStatus.NATIVE,
                    NATIVE_ANDROID.get(tag),
                    "Static Android view mapping with action/tag support where applicable.");
        }
        // Covers spinner variants with any suffix. For example, a tag "j-spinner-dots" misses the
        // NATIVE map but matches here and becomes NATIVE "ProgressBar". The bare "j-spinner" is
        // already caught by the exact entry above.
        if (tag.startsWith("j-spinner-")) {
            return new NativeComponentCoverage(
                    tag,
                    component.category(),
                    NativeComponentStatus.NATIVE,
                    "ProgressBar",
                    "Static Android indeterminate progress mapping for spinner variants.");
        }
        // Partial rows keep the table's surface string so the export still knows which view to
        // emit.
        if (PARTIAL_ANDROID.containsKey(tag)) {
            return new NativeComponentCoverage(
                    tag,
                    component.category(),
                    NativeComponentStatus.PARTIAL,
                    PARTIAL_ANDROID.get(tag),
                    "Static Android export exists; dynamic bindings and full component behavior are not complete.");
        }
        // CUSTOM and FALLBACK rows carry an empty surface rather than null.
        if (CUSTOM_ANDROID.contains(tag)) {
            return new NativeComponentCoverage(
                    tag,
                    component.category(),
                    NativeComponentStatus.CUSTOM,
                    "",
                    "Needs a dedicated native component or app-owned delegate for full real-native behavior.");
        }
        // Default for any registry tag absent from all three Android tables.
        return new NativeComponentCoverage(
                tag,
                component.category(),
                NativeComponentStatus.FALLBACK,
                "",
                "No Android native mapping yet; strict native export reports this as a coverage gap.");
    }

    /**
     * A non-blank surface decides the row alone. Such a tag becomes NATIVE if fullNativeTag
     * accepts it and PARTIAL otherwise, and customNativeTag is never consulted for it. Example on
     * iOS: "j-knob" maps to "Slider" but is not in the full list, so it is PARTIAL. "j-editor"
     * maps to "TextEditor" and is PARTIAL, even though customNativeTag lists it. "j-tree" gets no
     * surface, so it falls to the custom check and is CUSTOM. "j-form" gets no surface and is not
     * custom, so it is FALLBACK.
     */
    private static NativeComponentCoverage component(NativePlatform platform, ComponentDefinition component) {
        String tag = component.tagName();
        String nativeSurface = nativeSurface(platform, tag);
        // Every surface function returns "" for an unmapped tag, so the blank test is the only
        // signal that no mapping exists.
        if (!nativeSurface.isBlank()) {
            return new NativeComponentCoverage(
                    tag,
                    component.category(),
                    fullNativeTag(tag) ? NativeComponentStatus.NATIVE : NativeComponentStatus.PARTIAL,
                    nativeSurface,
                    fullNativeTag(tag)
                            ? "Real native " + platform.displayName() + " control mapping."
                            : "Real native " + platform.displayName() + " static/container mapping; full behavior may need delegate code.");
        }
        // Reached only for tags without a surface on this platform. This set therefore never
        // overrides a mapping returned by the platform switch.
        if (customNativeTag(tag)) {
            return new NativeComponentCoverage(
                    tag,
                    component.category(),
                    NativeComponentStatus.CUSTOM,
                    "",
                    "Needs a dedicated " + platform.displayName() + " native component or app-owned delegate.");
        }
        return new NativeComponentCoverage(
                tag,
                component.category(),
                NativeComponentStatus.FALLBACK,
                "",
                "No " + platform.displayName() + " native mapping yet; strict native export reports this as a coverage gap.");
    }

    /**
     * Only matters for tags that already have a surface, because component() calls it after the
     * blank check. The prefix test accepts spinner variants the same way androidComponent does.
     * The list is rebuilt on each call.
     */
    private static boolean fullNativeTag(String tag) {
        return List.of("j-button", "j-icon-button", "j-input", "j-textarea", "j-select", "j-file",
                        "j-checkbox", "j-radio", "j-toggle", "j-img", "j-slider", "j-range",
                        "j-date-picker", "j-time-picker", "j-progress", "j-linear-progress",
                        "j-circular-progress", "j-spinner")
                .contains(tag)
                || tag.startsWith("j-spinner-");
    }

    /**
     * Tags that need a dedicated native component when no surface exists for them. Lookup is
     * exact, with no prefix matching.
     */
    private static boolean customNativeTag(String tag) {
        return Set.of("j-map", "j-chart", "j-editor", "j-video", "j-calendar", "j-calendar-event",
                "j-tree", "j-tree-node", "j-flow", "j-flow-node", "j-flow-edge", "j-flow-background",
                "j-flow-controls", "j-flow-minimap", "j-flow-panel", "j-virtual-scroll",
                "j-infinite-scroll", "j-uploader", "j-uploader-add-trigger").contains(tag);
    }

    /**
     * Android yields an empty surface because android() builds its rows from the Android tables
     * instead. Each other platform delegates to its own switch, and every one of them falls back
     * to commonContainerSurface by default.
     */
    private static String nativeSurface(NativePlatform platform, String tag) {
        return switch (platform) {
            case ANDROID -> "";
            case IOS -> iosSurface(tag);
            case DESKTOP -> desktopSurface(tag);
            case UBUNTU_TOUCH -> ubuntuTouchSurface(tag);
            case WINDOWS_MOBILE -> windowsMobileSurface(tag);
        };
    }

    /**
     * iOS maps input controls to single surfaces. Radio, checkbox and toggle all share "Toggle",
     * and rating and knob share "Slider". Any other tag falls through to the shared container set
     * with "VStack/HStack/Text".
     */
    private static String iosSurface(String tag) {
        return switch (tag) {
            case "j-button", "j-icon-button", "j-file", "j-fab", "j-fab-action" -> "Button";
            case "j-input" -> "TextField";
            case "j-textarea", "j-editor" -> "TextEditor";
            case "j-select", "j-option-group" -> "Picker";
            case "j-checkbox", "j-toggle", "j-radio" -> "Toggle";
            case "j-slider", "j-range", "j-knob", "j-rating" -> "Slider";
            case "j-date-picker", "j-time-picker" -> "DatePicker";
            case "j-img", "j-video" -> "Image";
            case "j-progress", "j-linear-progress", "j-circular-progress", "j-inner-loading", "j-ajax-bar" -> "ProgressView";
            default -> commonContainerSurface(tag, "VStack/HStack/Text");
        };
    }

    /**
     * Desktop surfaces are fully qualified JavaFX class names rather than short names. Unlisted
     * tags fall back to "VBox/HBox/Label" when they are in the container set.
     */
    private static String desktopSurface(String tag) {
        return switch (tag) {
            case "j-button", "j-icon-button", "j-file", "j-fab", "j-fab-action" -> "javafx.scene.control.Button";
            case "j-input" -> "javafx.scene.control.TextField";
            case "j-textarea", "j-editor" -> "javafx.scene.control.TextArea";
            case "j-select", "j-option-group" -> "javafx.scene.control.ComboBox";
            case "j-checkbox" -> "javafx.scene.control.CheckBox";
            case "j-radio" -> "javafx.scene.control.RadioButton";
            case "j-toggle" -> "javafx.scene.control.ToggleButton";
            case "j-slider", "j-range", "j-knob", "j-rating" -> "javafx.scene.control.Slider";
            case "j-date-picker", "j-time-picker" -> "javafx.scene.control.DatePicker";
            case "j-img", "j-video" -> "javafx.scene.image.ImageView";
            case "j-progress", "j-linear-progress", "j-circular-progress", "j-inner-loading", "j-ajax-bar" -> "javafx.scene.control.ProgressIndicator";
            default -> commonContainerSurface(tag, "VBox/HBox/Label");
        };
    }

    /**
     * This switch has no date or time picker cases. "j-date-picker" and "j-time-picker" are also
     * absent from the container set, so on this platform they get a blank surface. Neither is in
     * customNativeTag, so both end up FALLBACK.
     */
    private static String ubuntuTouchSurface(String tag) {
        return switch (tag) {
            case "j-button", "j-icon-button", "j-file", "j-fab", "j-fab-action" -> "Button";
            case "j-input" -> "TextField";
            case "j-textarea", "j-editor" -> "TextArea";
            case "j-select", "j-option-group" -> "ComboBox";
            case "j-checkbox" -> "CheckBox";
            case "j-radio" -> "RadioButton";
            case "j-toggle" -> "Switch";
            case "j-slider", "j-range", "j-knob", "j-rating" -> "Slider";
            case "j-img", "j-video" -> "Image";
            case "j-progress", "j-linear-progress", "j-circular-progress", "j-inner-loading", "j-ajax-bar" -> "BusyIndicator";
            default -> commonContainerSurface(tag, "ColumnLayout/RowLayout/Text");
        };
    }

    /**
     * Unlike iOS and desktop, date and time pickers map to separate controls here. j-input,
     * j-textarea and j-editor all share "TextBox".
     */
    private static String windowsMobileSurface(String tag) {
        return switch (tag) {
            case "j-button", "j-icon-button", "j-file", "j-fab", "j-fab-action" -> "Button";
            case "j-input" -> "TextBox";
            case "j-textarea", "j-editor" -> "TextBox";
            case "j-select", "j-option-group" -> "ComboBox";
            case "j-checkbox" -> "CheckBox";
            case "j-radio" -> "RadioButton";
            case "j-toggle" -> "ToggleSwitch";
            case "j-slider", "j-range", "j-knob", "j-rating" -> "Slider";
            case "j-date-picker" -> "DatePicker";
            case "j-time-picker" -> "TimePicker";
            case "j-img", "j-video" -> "Image";
            case "j-progress", "j-linear-progress", "j-circular-progress", "j-inner-loading", "j-ajax-bar" -> "ProgressRing";
            default -> commonContainerSurface(tag, "StackPanel/TextBlock");
        };
    }

    /**
     * Returns the caller's generic layout string for any tag in this platform-independent set, and
     * "" otherwise. The result is always PARTIAL, because none of these tags is in fullNativeTag.
     * Example: "j-card" on desktop returns "VBox/HBox/Label" and is reported PARTIAL. The set
     * includes j-data-grid, j-context-menu and j-command-bar, which the Android tables do not
     * list. It also includes j-splitter, j-scroll-area and j-slide-item, which are CUSTOM on
     * Android but PARTIAL here. The set is rebuilt on every call.
     */
    private static String commonContainerSurface(String tag, String surface) {
        return Set.of("j-app", "j-layout", "j-page", "j-section", "j-page-container", "j-page-sticky",
                        "j-page-scroller", "j-header", "j-footer", "j-drawer", "j-toolbar", "j-toolbar-title",
                        "j-space", "j-bar", "j-row", "j-col", "j-card", "j-card-section", "j-card-actions",
                        "j-list", "j-list-item", "j-item", "j-item-section", "j-item-label", "j-markup-table",
                        "j-table", "j-data-grid", "j-tr", "j-th", "j-td", "j-carousel", "j-carousel-slide",
                        "j-carousel-control", "j-tabs", "j-tab", "j-route-tab", "j-tab-panels", "j-tab-panel",
                        "j-menu", "j-context-menu", "j-dropdown", "j-command-bar", "j-breadcrumbs", "j-breadcrumb",
                        "j-pagination", "j-stepper", "j-step", "j-stepper-navigation", "j-avatar", "j-badge",
                        "j-banner", "j-chat-message", "j-chip", "j-icon", "j-fabric-icon", "j-timeline",
                        "j-timeline-entry", "j-dialog", "j-dialog-panel", "j-dialog-header", "j-dialog-content",
                        "j-dialog-footer", "j-dialog-title", "j-alert", "j-notify", "j-snackbar", "j-tooltip",
                        "j-skeleton", "j-separator", "j-expansion-panel", "j-expansion-item", "j-splitter",
                        "j-scroll-area", "j-slide-item", "j-slide-transition", "j-popup-edit", "j-popup-proxy",
                        "j-pull-to-refresh", "j-intersection", "j-resize-observer", "j-scroll-observer", "j-no-ssr",
                        "j-lazy")
                .contains(tag)
                ? surface
                : "";
    }
}
