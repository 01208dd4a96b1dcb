/*
 * Supplies the fixed catalogue of built-in component tags, each paired with a category and a short
 * description. standard() builds a fresh list on every call by running the private add helper once
 * per entry, then returns an unmodifiable copy. The order of the returned list is therefore
 * exactly the order of the add calls. The helper lets call sites read category first, while it
 * passes the tag name first to ComponentDefinition.
 */
package io.melsaren.ui.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in component catalog.
 */
public final class JComponentRegistry {
    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private JComponentRegistry() {
    }

    /**
     * Every call allocates a new list and new ComponentDefinition objects, with no caching;
     * callers that need the catalogue repeatedly can keep the returned list.
     */
    public static List<ComponentDefinition> standard() {
        List<ComponentDefinition> components = new ArrayList<>();
        // Category values are plain string literals repeated at each call, so grouping by category
        // relies on exact spelling such as "layout" matching across entries.
        add(components, "layout", "j-app", "Application root");
        add(components, "layout", "j-layout", "Responsive layout shell");
        add(components, "layout", "j-page", "Routable page surface");
        add(components, "layout", "j-section", "Page section");
        add(components, "layout", "j-page-container", "Page outlet");
        add(components, "layout", "j-page-sticky", "Fixed element anchored to page with layout-aware offsets");
        // Descriptions are free text meant for display and are not parsed anywhere here; only the
        // tag name and category carry structure.
        add(components, "layout", "j-page-scroller", "Scroll-to-top/bottom button visible after threshold");
        add(components, "layout", "j-header", "Top app region");
        add(components, "layout", "j-footer", "Bottom app region");
        add(components, "layout", "j-drawer", "Side navigation");
        add(components, "layout", "j-toolbar", "Toolbar row");
        add(components, "layout", "j-toolbar-title", "Toolbar title");
        add(components, "layout", "j-space", "Flex spacer");
        // "loading" is used by this entry alone, so a consumer grouping by category sees a
        // one-member group for it.
        add(components, "loading", "j-ajax-bar", "Ajax loading bar");
        add(components, "display", "j-avatar", "Avatar");
        add(components, "display", "j-badge", "Badge");
        // List position does not follow category: this "feedback" entry sits among "display"
        // entries, so consumers wanting groups must group by the category value, not by position.
        add(components, "feedback", "j-banner", "Banner");
        // j-bar is likewise tagged "layout" even though it appears well after the other layout
        // entries.
        add(components, "layout", "j-bar", "Compact app bar");
        // Buttons, tabs, menus, breadcrumbs, pagination and stepper tags all share the
        // "navigation" category from here through the stepper entries.
        add(components, "navigation", "j-button", "Action button");
        add(components, "navigation", "j-button-group", "Grouped action buttons");
        add(components, "navigation", "j-button-dropdown", "Button with popup menu");
        add(components, "navigation", "j-button-toggle", "Button option toggle");
        add(components, "navigation", "j-icon-button", "Icon-only action button");
        add(components, "navigation", "j-tabs", "Tabbed navigation");
        add(components, "navigation", "j-tab", "Tab item");
        add(components, "navigation", "j-route-tab", "Router-aware tab item");
        add(components, "navigation", "j-tab-panels", "Tabbed panel container");
        add(components, "navigation", "j-tab-panel", "Tabbed panel");
        add(components, "navigation", "j-menu", "Menu surface");
        add(components, "navigation", "j-dropdown", "Dropdown trigger and menu");
        add(components, "navigation", "j-breadcrumbs", "Breadcrumb navigation");
        add(components, "navigation", "j-breadcrumb", "Breadcrumb item");
        add(components, "navigation", "j-pagination", "Pagination navigation");
        add(components, "navigation", "j-stepper", "Step navigation");
        add(components, "navigation", "j-step", "Stepper step");
        add(components, "navigation", "j-stepper-navigation", "Stepper action navigation");
        // Content-presentation tags, including card, carousel, list, table, calendar, tree and
        // timeline parts, share the "display" category.
        add(components, "display", "j-card", "Content card");
        add(components, "display", "j-card-section", "Card content section");
        add(components, "display", "j-card-actions", "Card action button area");
        add(components, "display", "j-carousel", "Carousel");
        add(components, "display", "j-carousel-slide", "Carousel slide");
        add(components, "display", "j-carousel-control", "Positioned carousel control");
        add(components, "display", "j-chat-message", "Chat message");
        add(components, "display", "j-chip", "Compact chip");
        add(components, "display", "j-icon", "Material icon");
        add(components, "display", "j-fabric-icon", "Semantic Fabric icon");
        add(components, "display", "j-img", "Image");
        add(components, "display", "j-list", "List container");
        add(components, "display", "j-item", "List item");
        add(components, "display", "j-list-item", "List row");
        add(components, "display", "j-item-section", "List item section");
        add(components, "display", "j-item-label", "List item label");
        // j-markup-table and j-table are registered as separate tags with separate descriptions,
        // both under "display".
        add(components, "display", "j-markup-table", "Simple markup table");
        add(components, "display", "j-table", "Data table");
        add(components, "display", "j-tr", "Table row helper");
        add(components, "display", "j-th", "Table header cell helper");
        add(components, "display", "j-td", "Table data cell helper");
        add(components, "display", "j-calendar", "Calendar grid");
        add(components, "display", "j-calendar-event", "Calendar event");
        add(components, "display", "j-tree", "Tree view");
        add(components, "display", "j-tree-node", "Tree node");
        add(components, "display", "j-timeline", "Timeline");
        add(components, "display", "j-timeline-entry", "Timeline entry");
        add(components, "display", "j-video", "Video embed");
        add(components, "display", "j-parallax", "Parallax media section");
        add(components, "display", "j-responsive", "Responsive aspect-ratio wrapper");
        // Input controls, together with the form and field wrappers, share the "forms" category.
        add(components, "forms", "j-input", "Text input");
        add(components, "forms", "j-textarea", "Textarea");
        add(components, "forms", "j-select", "Select");
        add(components, "forms", "j-file", "File picker");
        add(components, "forms", "j-checkbox", "Checkbox");
        add(components, "forms", "j-radio", "Radio");
        add(components, "forms", "j-toggle", "Toggle");
        add(components, "forms", "j-option-group", "Option group");
        add(components, "forms", "j-slider", "Slider");
        add(components, "forms", "j-range", "Range slider");
        add(components, "forms", "j-color-picker", "Color picker");
        add(components, "forms", "j-date-picker", "Date picker");
        add(components, "forms", "j-time-picker", "Time picker");
        add(components, "forms", "j-form", "Form");
        add(components, "forms", "j-field", "Field wrapper");
        add(components, "forms", "j-editor", "WYSIWYG editor");
        // The dialog and its header, content, footer and title parts are each a separate tag under
        // "feedback", alongside alerts, progress and loaders.
        add(components, "feedback", "j-dialog", "Modal dialog");
        add(components, "feedback", "j-dialog-panel", "Dialog content panel");
        add(components, "feedback", "j-dialog-header", "Dialog header");
        add(components, "feedback", "j-dialog-content", "Dialog body content");
        add(components, "feedback", "j-dialog-footer", "Dialog footer actions");
        add(components, "feedback", "j-dialog-title", "Dialog title");
        add(components, "feedback", "j-alert", "Alert");
        add(components, "feedback", "j-notify", "Notification");
        add(components, "feedback", "j-snackbar", "Snackbar");
        add(components, "feedback", "j-tooltip", "Tooltip");
        add(components, "feedback", "j-progress", "Progress bar");
        add(components, "feedback", "j-linear-progress", "Linear progress bar");
        add(components, "feedback", "j-circular-progress", "Circular progress");
        add(components, "feedback", "j-inner-loading", "Inner loading overlay");
        // The base j-spinner is registered on its own, and each variant below is a separate tag
        // with the j-spinner- prefix and the same category.
        add(components, "feedback", "j-spinner", "Spinner");
        add(components, "feedback", "j-spinner-audio", "Audio spinner");
        add(components, "feedback", "j-spinner-ball", "Ball spinner");
        add(components, "feedback", "j-spinner-bars", "Bars spinner");
        add(components, "feedback", "j-spinner-box", "Box spinner");
        add(components, "feedback", "j-spinner-clock", "Clock spinner");
        add(components, "feedback", "j-spinner-comment", "Comment spinner");
        add(components, "feedback", "j-spinner-cube", "Cube spinner");
        add(components, "feedback", "j-spinner-dots", "Dots spinner");
        add(components, "feedback", "j-spinner-facebook", "Facebook-style spinner");
        add(components, "feedback", "j-spinner-gears", "Gears spinner");
        add(components, "feedback", "j-spinner-grid", "Grid spinner");
        add(components, "feedback", "j-spinner-hearts", "Hearts spinner");
        add(components, "feedback", "j-spinner-hourglass", "Hourglass spinner");
        add(components, "feedback", "j-spinner-infinity", "Infinity spinner");
        add(components, "feedback", "j-spinner-ios", "iOS spinner");
        add(components, "feedback", "j-spinner-orbit", "Orbit spinner");
        add(components, "feedback", "j-spinner-oval", "Oval spinner");
        add(components, "feedback", "j-spinner-pie", "Pie spinner");
        add(components, "feedback", "j-spinner-puff", "Puff spinner");
        add(components, "feedback", "j-spinner-radio", "Radio spinner");
        add(components, "feedback", "j-spinner-rings", "Rings spinner");
        add(components, "feedback", "j-spinner-tail", "Tail spinner");
        add(components, "feedback", "j-skeleton", "Skeleton loader");
        // j-rating is tagged "feedback" rather than "forms", even though its description calls it
        // an input.
        add(components, "feedback", "j-rating", "Rating input");
        // The remaining entries share the "advanced" category, covering scrolling, uploads,
        // panels, flow-graph parts, observers and render boundaries.
        add(components, "advanced", "j-virtual-scroll", "Virtual scrolling surface");
        add(components, "advanced", "j-infinite-scroll", "Infinite scrolling surface");
        add(components, "advanced", "j-uploader", "File uploader");
        add(components, "advanced", "j-uploader-add-trigger", "Uploader add-file trigger");
        add(components, "advanced", "j-splitter", "Resizable split pane");
        add(components, "advanced", "j-scroll-area", "Controlled scroll area");
        add(components, "advanced", "j-slide-item", "Swipeable list item");
        add(components, "advanced", "j-slide-transition", "Slide transition wrapper");
        add(components, "advanced", "j-expansion-panel", "Expansion panel");
        add(components, "advanced", "j-expansion-item", "Expansion item");
        add(components, "advanced", "j-fab", "Floating action button");
        add(components, "advanced", "j-fab-action", "FAB sub-action button");
        add(components, "advanced", "j-knob", "Knob control");
        add(components, "advanced", "j-popup-edit", "Inline popup editor");
        add(components, "advanced", "j-popup-proxy", "Popup proxy surface");
        add(components, "advanced", "j-pull-to-refresh", "Pull-to-refresh container");
        // The flow graph is split into a canvas tag plus separate node, edge, background,
        // controls, minimap and panel tags, all under "advanced".
        add(components, "advanced", "j-flow", "Node graph canvas");
        add(components, "advanced", "j-flow-node", "Flow graph node");
        add(components, "advanced", "j-flow-edge", "Flow graph edge");
        add(components, "advanced", "j-flow-background", "Flow graph background");
        add(components, "advanced", "j-flow-controls", "Flow graph controls");
        add(components, "advanced", "j-flow-minimap", "Flow graph mini map");
        add(components, "advanced", "j-flow-panel", "Flow graph overlay panel");
        // j-separator is tagged "advanced" even though it appears among structural helpers.
        add(components, "advanced", "j-separator", "Separator");
        add(components, "advanced", "j-intersection", "Intersection observer wrapper");
        add(components, "advanced", "j-resize-observer", "Resize observer");
        add(components, "advanced", "j-scroll-observer", "Scroll observer");
        add(components, "advanced", "j-no-ssr", "No SSR wrapper");
        add(components, "advanced", "j-lazy", "Viewport-driven lazy render boundary");
        // List.copyOf returns an unmodifiable list, so add or remove calls on the result throw
        // UnsupportedOperationException. It would reject null elements, but add always appends a
        // newly constructed object.
        return List.copyOf(components);
    }

    /**
     * Appends one definition at the end, so call order is catalogue order; the argument order
     * differs from the constructor's.
     */
    private static void add(List<ComponentDefinition> components, String category, String tagName, String description) {
        // The constructor takes the tag name first, then category, then description, so swapping
        // these arguments would silently mislabel every entry.
        components.add(new ComponentDefinition(tagName, category, description));
    }
}
