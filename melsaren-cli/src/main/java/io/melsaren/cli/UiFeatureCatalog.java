/*
 * Holds four fixed name lists for the UI layer: component names, each prefixed with `J`, and
 * kebab-case names of directives, plugins and utilities. There is no logic here; the class is only
 * a holder for static constants.
 */
package io.melsaren.cli;

final class UiFeatureCatalog {
  /**
   * Component identifiers in PascalCase with a `J` prefix. Each spinner variant is its own entry
   * rather than an option on one spinner name, so adding a variant means adding a string here.
   */
  static final String[] COMPONENTS = {
      "JApp", "JLayout", "JPage", "JPageContainer", "JPageSticky", "JPageScroller",
      "JHeader", "JFooter", "JDrawer", "JToolbar", "JToolbarTitle", "JSpace",
      "JAjaxBar", "JAvatar", "JBadge", "JBanner", "JBar", "JButton", "JButtonGroup",
      "JButtonDropdown", "JButtonToggle", "JIconButton",
      "JTabs", "JTab", "JRouteTab", "JTabPanels", "JTabPanel",
      "JMenu", "JDropdown", "JBreadcrumbs", "JBreadcrumb", "JPagination",
      "JStepper", "JStep", "JStepperNavigation",
      "JCard", "JCardSection", "JCardActions", "JCarousel", "JCarouselSlide", "JCarouselControl",
      "JChatMessage", "JChip", "JIcon", "JImg", "JList", "JItem", "JListItem", "JItemSection", "JItemLabel",
      "JMarkupTable", "JTable", "JTr", "JTh", "JTd", "JTree", "JTreeNode", "JTimeline", "JTimelineEntry",
      "JVideo", "JParallax", "JResponsive",
      "JInput", "JTextarea", "JSelect", "JFile", "JCheckbox", "JRadio", "JToggle",
      "JOptionGroup", "JSlider", "JRange", "JColorPicker", "JDatePicker", "JTimePicker",
      "JForm", "JField", "JEditor",
      "JDialog", "JAlert", "JNotify", "JSnackbar", "JTooltip",
      "JProgress", "JLinearProgress", "JCircularProgress", "JInnerLoading",
      "JSpinner", "JSpinnerAudio", "JSpinnerBall", "JSpinnerBars", "JSpinnerBox",
      "JSpinnerClock", "JSpinnerComment", "JSpinnerCube", "JSpinnerDots",
      "JSpinnerFacebook", "JSpinnerGears", "JSpinnerGrid", "JSpinnerHearts",
      "JSpinnerHourglass", "JSpinnerInfinity", "JSpinnerIos", "JSpinnerOrbit",
      "JSpinnerOval", "JSpinnerPie", "JSpinnerPuff", "JSpinnerRadio",
      "JSpinnerRings", "JSpinnerTail",
      "JSkeleton", "JRating", "JVirtualScroll", "JInfiniteScroll", "JUploader",
      "JUploaderAddTrigger", "JSplitter", "JScrollArea", "JSlideItem", "JSlideTransition",
      "JExpansionPanel", "JExpansionItem", "JFAB", "JFabAction", "JKnob", "JPopupEdit",
      "JPopupProxy", "JPullToRefresh", "JSeparator",
      "JIntersection", "JResizeObserver", "JScrollObserver", "JNoSSR"
  };

  /**
   * Directive names, kebab-case and alphabetical. `morph` and `scroll` also appear in UTILS, so a
   * bare name does not tell which category it belongs to, and any lookup across arrays must keep
   * track of which array matched.
   */
  static final String[] DIRECTIVES = {
      "close-popup", "intersection", "morph", "mutation", "ripple",
      "scroll", "scroll-fire", "touch-hold", "touch-pan",
      "touch-repeat", "touch-swipe"
  };

  /**
   * Plugin names, kebab-case and alphabetical. `storage`, `local-storage` and `session-storage`
   * are separate entries, so matching must be exact rather than by suffix.
   */
  static final String[] PLUGINS = {
      "addressbar-color", "app-fullscreen", "app-visibility",
      "bottom-sheet", "clipboard", "cookies", "dark",
      "dialog", "edge-to-edge", "icon-set", "lang",
      "loading", "loading-bar", "local-storage", "meta",
      "notify", "platform", "screen", "session-storage",
      "storage", "theme"
  };

  /**
   * Utility names in kebab-case. Unlike the directive and plugin arrays, this one is not
   * alphabetical (`event-bus` comes before `clone`), so no code may rely on sorted order, for
   * example with a binary search.
   */
  static final String[] UTILS = {
      "event-bus", "clone", "colors", "copy-to-clipboard",
      "create-meta-mixin", "create-uploader-component", "date",
      "debounce", "dom", "event", "export-file", "extend",
      "format", "frame-debounce", "get-css-var", "is", "morph",
      "noop", "open-url", "patterns", "run-sequential-promises",
      "scroll", "set-css-var", "throttle", "uid"
  };

  /**
   * The private constructor blocks instantiation; only the static arrays are meant to be used.
   */
  private UiFeatureCatalog() {
  }
}
