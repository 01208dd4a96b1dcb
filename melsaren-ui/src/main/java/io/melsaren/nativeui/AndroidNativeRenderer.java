/*
 * Builds a native Android view tree from page markup, then an Android layout XML document from it.
 * A .jvl source is first cut down to its template block and parsed. A per-render Build object
 * walks the nodes into a ScrollView whose single vertical LinearLayout holds the page, collecting
 * warnings, click actions and fallback islands as it goes. render passes that tree through
 * AndroidNativeBindingCompiler and writes the compiled plan's root as indented XML, with text
 * attributes escaped for Android and every value escaped for XML.
 */
package io.melsaren.nativeui;

import io.melsaren.template.TemplateNode;
import io.melsaren.template.TemplateParser;
import io.melsaren.template.sfc.SfcParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Turns a page template into a native view tree and an Android layout. Each element maps to an
 * Android view (j-* tags through the Android coverage report, plain HTML through the tables
 * below); text runs become TextViews; click handlers and route links become actions wired with
 * android:onClick; tags without a native view become fallback island placeholders.
 *
 * <p>A .jvl single-file component is unwrapped to its template block first.
 */
final class AndroidNativeRenderer {
    /** Marks the placeholder view of a fallback island in the tree. */
    static final String ISLAND_TAG = "melsaren-fallback-island";

    /** A .jvl source starts with one of its top-level blocks, after optional comments. */
    private static final Pattern SFC_SOURCE = Pattern.compile(
        "^\\s*(?:<!--.*?-->\\s*)*<(?:template|code|imports|script\\s[^>]*lang\\s*=\\s*[\"']?java)[\\s>]",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches one {{ expr }} marker lazily, so "{{ a }} and {{ b }}" gives two matches; the \s*
     * around the group keeps surrounding spaces out of the captured expression.
     */
    private static final Pattern INTERPOLATION = Pattern.compile("\\{\\{\\s*(.*?)\\s*}}");

    /**
     * Elements with these tags produce no view and add no text: element returns early, and both
     * mergeable and appendText pass over them.
     */
    private static final Set<String> SKIPPED_TAGS = Set.of(
        "head", "script", "style", "meta", "link", "title", "noscript", "base");
    /**
     * Besides mapping to LinearLayout in viewName, membership here spares a tag the unknown-tag
     * warning in element.
     */
    private static final Set<String> CONTAINER_TAGS = Set.of(
        "html", "body", "div", "section", "main", "article", "header", "footer", "nav", "aside",
        "form", "ul", "ol", "dl", "fieldset", "figure", "details", "template", "thead", "tbody",
        "tfoot");
    /**
     * These map to TextView in viewName; element turns one into a LinearLayout when it holds
     * children that cannot merge into its text.
     */
    private static final Set<String> TEXT_TAGS = Set.of(
        "p", "span", "h1", "h2", "h3", "h4", "h5", "h6", "label", "a", "li", "dt", "dd", "strong",
        "em", "b", "i", "u", "s", "small", "code", "pre", "blockquote", "figcaption", "caption",
        "legend", "summary", "output", "time", "mark", "abbr", "sub", "sup", "kbd", "q", "cite", "td", "th");
    /**
     * Only consulted for the unknown-tag warning; the views for these tags come from the switch in
     * viewName.
     */
    private static final Set<String> CONTROL_TAGS = Set.of(
        "button", "input", "textarea", "select", "img", "hr", "progress", "meter", "table", "tr");
    /** Tags whose text joins the surrounding text run instead of becoming a view of their own. */
    private static final Set<String> INLINE_TAGS = Set.of(
        "span", "strong", "em", "b", "i", "u", "s", "small", "code", "a", "br", "mark", "abbr",
        "sub", "sup", "kbd", "q", "cite", "time");
    /**
     * h1 gets the headline text size and the other five get the title size, in decorate.
     */
    private static final Set<String> HEADING_TAGS = Set.of("h1", "h2", "h3", "h4", "h5", "h6");
    /**
     * Bold is applied only when the element ends up as a TextView, so a heading turned into a
     * LinearLayout is not marked bold.
     */
    private static final Set<String> BOLD_TAGS = Set.of(
        "h1", "h2", "h3", "h4", "h5", "h6", "strong", "b", "th", "j-toolbar-title", "j-dialog-title");
    /**
     * A tag here makes its LinearLayout horizontal, and its children are laid out with
     * wrap_content width.
     */
    private static final Set<String> ROW_TAGS = Set.of(
        "j-row", "j-toolbar", "j-bar", "j-card-actions", "j-button-group", "j-breadcrumbs",
        "j-pagination", "j-stepper-navigation", "j-dialog-footer", "j-tabs", "j-carousel");
    /**
     * Icons are left out of text and count as mergeable, so they never become views of their own.
     */
    private static final Set<String> ICON_TAGS = Set.of("j-icon", "j-fabric-icon");
    /** Views that cannot hold children in an Android layout. */
    private static final Set<String> LEAF_VIEWS = Set.of(
        "TextView", "Button", "EditText", "CheckBox", "RadioButton", "Switch", "SeekBar", "Spinner",
        "ImageView", "ProgressBar", "View", "DatePicker", "TimePicker", "RatingBar");
    /**
     * These views keep wrap_content width even inside a vertical parent, where other views fill
     * the width.
     */
    private static final Set<String> WRAP_WIDTH_VIEWS = Set.of(
        "Button", "CheckBox", "RadioButton", "Switch", "ImageView", "RatingBar");
    /**
     * Choice views take their label text like a TextView or Button does.
     */
    private static final Set<String> CHOICE_VIEWS = Set.of("CheckBox", "RadioButton", "Switch");
    /**
     * Bound attributes with these names produce no binding.
     */
    private static final Set<String> BOUND_ATTRIBUTES_SKIPPED = Set.of("class", "style", "key");

    /** Android view per registered j-* tag: the first view of its coverage surface. */
    private static final Map<String, String> COMPONENT_VIEWS = componentViews();

    /**
     * Renders with the root route "/".
     */
    NativeTreeResult renderTree(String markup) {
        return renderTree(markup, "/");
    }

    /**
     * A fresh Build per call keeps warnings, actions and islands from leaking between renders.
     */
    NativeTreeResult renderTree(String markup, String route) {
        return new Build(route).run(markup);
    }

    NativeRenderResult render(String markup) {
        return render(markup, "/");
    }

    /**
     * The XML is written from the binding plan's root rather than the tree's root, so whatever the
     * compiler produces is what appears in the layout. Warnings, actions and islands come from the
     * tree; bindings come from the plan.
     */
    NativeRenderResult render(String markup, String route) {
        NativeTreeResult tree = renderTree(markup, route);
        AndroidNativeBindingPlan plan = new AndroidNativeBindingCompiler().compile(route, tree.root());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        writeXml(plan.root(), xml, 0);
        return new NativeRenderResult(xml.toString(), tree.warnings(), tree.actions(), plan.bindings(), tree.fallbackIslands());
    }

    /**
     * Returns the template block of a .jvl source, and any other markup unchanged.
     */
    static String templateSource(String markup) {
        // Null markup is treated as empty text.
        String source = markup == null ? "" : markup;
        // The pattern is anchored at the start and has no multiline flag, so a source counts as
        // .jvl only when a top-level block opens it, after optional HTML comments. "<!-- x
        // --><template>" qualifies; "<div><template>" does not.
        if (SFC_SOURCE.matcher(source).find()) {
            return SfcParser.parse(source).template();
        }
        return source;
    }

    /**
     * Splits a text expression into the state expressions it reads: "count" gives [count], and
     * "Count: {{ count }} of {{ total }}" gives [count, total].
     */
    static List<String> textExpressions(String expression) {
        List<String> out = new ArrayList<>();
        // Text without markers is one expression as it stands, so "count" gives [count], and an
        // empty string gives one empty entry.
        if (!expression.contains("{{")) {
            out.add(expression);
            return out;
        }
        var matcher = INTERPOLATION.matcher(expression);
        while (matcher.find()) {
            // Empty markers such as "{{ }}" are skipped.
            if (!matcher.group(1).isBlank()) {
                out.add(matcher.group(1));
            }
        }
        return out;
    }

    /**
     * The mutable state of one render: warnings, actions in first-seen order and islands.
     */
    private static final class Build {
        /**
         * A null or blank route becomes "/", and any other route is trimmed; it is stored on every
         * island this render creates.
         */
        private final String route;
        /**
         * A set, so a warning repeated by several elements is kept once, in first-seen order.
         */
        private final Set<String> warnings = new LinkedHashSet<>();
        /**
         * Insertion order matters: method resolves names over this list in the order actions were
         * first met.
         */
        private final List<String> actions = new ArrayList<>();
        /**
         * The size of this list numbers the next island's view id.
         */
        private final List<MelsarenNativeFallbackIsland> islands = new ArrayList<>();

        Build(String route) {
            this.route = route == null || route.isBlank() ? "/" : route.trim();
        }

        NativeTreeResult run(String markup) {
            List<TemplateNode> nodes = TemplateParser.parse(templateSource(markup));
            Map<String, String> scrollAttrs = new LinkedHashMap<>();
            // The namespace is declared once, on the outermost view, because that view becomes the
            // root element of the XML.
            scrollAttrs.put("xmlns:android", "http://schemas.android.com/apk/res/android");
            scrollAttrs.put("android:layout_width", "match_parent");
            scrollAttrs.put("android:layout_height", "match_parent");
            scrollAttrs.put("android:fillViewport", "true");
            NativeNode.Builder scroll = NativeNode.builder("ScrollView", scrollAttrs, NativeNodeMetadata.source("template"));
            Map<String, String> rootAttrs = new LinkedHashMap<>();
            rootAttrs.put("android:layout_width", "match_parent");
            rootAttrs.put("android:layout_height", "wrap_content");
            rootAttrs.put("android:orientation", "vertical");
            rootAttrs.put("android:padding", "@dimen/melsaren_space_md");
            // The single vertical LinearLayout is needed because a ScrollView can host only one
            // direct child.
            NativeNode.Builder root = scroll.child("LinearLayout", rootAttrs, NativeNodeMetadata.source("template"));
            children(root, nodes, false, "template");
            // Skipped tags and empty text add no view, so markup made only of them also triggers
            // this warning.
            if (root.childCount() == 0) {
                warnings.add("Template has no content to render natively.");
            }
            return new NativeTreeResult(scroll.build(), new ArrayList<>(warnings), actions, islands);
        }

        /**
         * Adjacent text, interpolations and plain inline elements form one text run, which becomes
         * one TextView; every other element becomes its own view.
         */
        private void children(NativeNode.Builder parent, List<TemplateNode> nodes, boolean horizontal, String parentTag) {
            // Mergeable nodes pile up in the run until an element that needs its own view arrives.
            // The run is flushed before that element, so output order follows the source. For
            // "Hello <b>world</b> <button>Go</button> bye", the result is TextView "Hello world",
            // a Button, then TextView "bye".
            List<TemplateNode> run = new ArrayList<>();
            for (TemplateNode node : nodes) {
                if (!(node instanceof TemplateNode.Element element) || mergeable(element)) {
                    run.add(node);
                    continue;
                }
                textRun(parent, run, horizontal, parentTag);
                run.clear();
                element(parent, element, horizontal);
            }
            // Flushes any text left after the last standalone element.
            textRun(parent, run, horizontal, parentTag);
        }

        private void textRun(NativeNode.Builder parent, List<TemplateNode> run, boolean horizontal, String parentTag) {
            Text text = text(run);
            // A run of only whitespace, skipped tags or icons produces no view.
            if (text.isEmpty()) {
                return;
            }
            Map<String, String> attrs = layout("TextView", horizontal);
            attrs.put("style", "@style/MelsarenNativeText");
            // For "Count: {{ n }}", android:text is the static "Count:" and the binding carries
            // the whole "Count: {{ n }}". A lone "{{ n }}" sets no text and binds just "n".
            if (!text.plain().isEmpty()) {
                attrs.put("android:text", text.plain());
            }
            List<NativeBinding> bindings = new ArrayList<>();
            if (!text.expression().isEmpty()) {
                bindings.add(new NativeBinding(NativeBindingKind.INTERPOLATION, "text", "android:text", text.expression()));
            }
            // A text run has no tag of its own, so its metadata names the enclosing tag.
            parent.leaf("TextView", attrs, NativeNodeMetadata.source(parentTag, Map.of(), bindings));
        }

        private void element(NativeNode.Builder parent, TemplateNode.Element element, boolean horizontal) {
            // Tags are compared in lower case against the lower-case tables.
            String tag = element.tag().toLowerCase(Locale.ROOT);
            if (SKIPPED_TAGS.contains(tag)) {
                return;
            }
            String view = viewName(element, tag);
            if (view == null) {
                island(parent, element, tag, horizontal);
                return;
            }
            // j-* tags are never warned here, because those without a mapping already went to
            // island above.
            if (!tag.startsWith("j-") && !CONTAINER_TAGS.contains(tag) && !TEXT_TAGS.contains(tag) && !CONTROL_TAGS.contains(tag)) {
                warnings.add("<" + tag + "> is not a known tag; rendered as a LinearLayout container.");
            }
            if (hasDirective(element, "for")) {
                warnings.add("<" + tag + "> repeats with a for directive; the native view renders it once.");
            }
            // Bindings and the action are computed before the view may change below, so a
            // paragraph turned into a container keeps them.
            List<NativeBinding> bindings = bindings(element);
            String action = action(element);
            boolean leaf = LEAF_VIEWS.contains(view);
            // Text tags holding block content become containers. <p>Hi <div>x</div></p> gives a
            // LinearLayout with TextView "Hi" and a nested LinearLayout, and decorate sets its
            // orientation from row.
            if ("TextView".equals(view) && !inlineOnly(element.children())) {
                view = "LinearLayout";
                leaf = false;
            }
            Map<String, String> attrs = layout(view, horizontal);
            // An id that cannot be a resource name, such as "1st", is dropped; "Main Header"
            // becomes @+id/main_header.
            String id = resourceName(element.staticAttrs().getOrDefault("id", ""));
            if (!id.isEmpty()) {
                attrs.put("android:id", "@+id/" + id);
            }
            boolean row = ROW_TAGS.contains(tag) || hasClass(element, "row");
            decorate(attrs, view, tag, element, row);
            // A Button is clickable already, so only other views get android:clickable.
            if (action != null) {
                attrs.put("android:onClick", method(action));
                if (!"Button".equals(view)) {
                    attrs.put("android:clickable", "true");
                }
            }
            if (leaf) {
                // A leaf view cannot hold children, so child elements are reduced to their text
                // and otherwise not rendered.
                Text text = text(element.children());
                String label = element.staticAttrs().getOrDefault("label", "").trim();
                // Child text wins over the label attribute; the label is used only when there is
                // no static text.
                String shown = text.plain().isEmpty() ? label : text.plain();
                if ("EditText".equals(view)) {
                    // The hint comes from placeholder, falling back to label. The text comes from
                    // value, falling back to the child text.
                    String hint = element.staticAttrs().getOrDefault("placeholder", label).trim();
                    putIfText(attrs, "android:hint", hint);
                    putIfText(attrs, "android:text", element.staticAttrs().getOrDefault("value", text.plain()).trim());
                } else if ("TextView".equals(view) || "Button".equals(view) || CHOICE_VIEWS.contains(view)) {
                    putIfText(attrs, "android:text", shown);
                    // A text directive already added its own interpolation binding in bindings, so
                    // the child text is not bound a second time.
                    if (!text.expression().isEmpty() && !hasDirective(element, "text")) {
                        bindings.add(new NativeBinding(NativeBindingKind.INTERPOLATION, "text", "android:text", text.expression()));
                    }
                }
                parent.leaf(view, attrs, NativeNodeMetadata.source(tag, element.staticAttrs(), bindings));
                return;
            }
            NativeNode.Builder node = parent.child(view, attrs, NativeNodeMetadata.source(tag, element.staticAttrs(), bindings));
            // A HorizontalScrollView takes one child, so a horizontal LinearLayout is inserted and
            // the element's children go into it as a row.
            if ("HorizontalScrollView".equals(view)) {
                Map<String, String> inner = new LinkedHashMap<>();
                inner.put("android:layout_width", "wrap_content");
                inner.put("android:layout_height", "wrap_content");
                inner.put("android:orientation", "horizontal");
                node = node.child("LinearLayout", inner, NativeNodeMetadata.source(tag));
                row = true;
            }
            // Children of a row or a TableRow are laid out horizontally, which gives them
            // wrap_content width.
            children(node, element.children(), row || "TableRow".equals(view), tag);
        }

        /**
         * A tag without a native view becomes a placeholder that the host fills in, plus an island
         * that may call the actions found inside it. A permissions attribute lists the Android
         * permissions the island needs.
         */
        private void island(NativeNode.Builder parent, TemplateNode.Element element, String tag, boolean horizontal) {
            // The counter makes ids unique within a render. The first <j-map> island becomes
            // "melsaren_fallback_j_map_1" and the next one ends in "_2".
            String viewId = resourceName("melsaren_fallback_" + tag) + "_" + (islands.size() + 1);
            // j-component is a placeholder by design, so it adds no warning.
            if (!"j-component".equals(tag)) {
                warnings.add("<" + tag + "> has no native view mapping; rendered as fallback placeholder " + viewId + ".");
            }
            List<String> bridgeActions = new ArrayList<>();
            // Actions are gathered from the element and all its descendants, once each, in
            // depth-first order. They are not passed through method, so they get no onClick method
            // names.
            collectActions(element, bridgeActions);
            List<String> permissions = new ArrayList<>();
            // "CAMERA, RECORD_AUDIO" gives two entries; the empty string a leading separator
            // produces is dropped by the blank check.
            for (String permission : element.staticAttrs().getOrDefault("permissions", "").split("[,\\s]+")) {
                if (!permission.isBlank()) {
                    permissions.add(permission.trim());
                }
            }
            islands.add(new MelsarenNativeFallbackIsland(
                route, viewId, tag, "melsaren://fallback/component/" + viewId, bridgeActions, permissions));
            // The placeholder carries the island's id and the marker tag so the host can find it.
            // It holds a TextView naming the tag, and the element's children are not rendered.
            Map<String, String> attrs = layout("FrameLayout", horizontal);
            attrs.put("android:id", "@+id/" + viewId);
            attrs.put("android:tag", ISLAND_TAG);
            // The metadata carries no bindings: bound attributes and directives on an island
            // element are not rendered as bindings.
            NativeNode.Builder placeholder = parent.child("FrameLayout", attrs, NativeNodeMetadata.source(tag, element.staticAttrs(), List.of()));
            Map<String, String> label = layout("TextView", false);
            label.put("style", "@style/MelsarenNativeText");
            label.put("android:text", tag);
            placeholder.leaf("TextView", label, NativeNodeMetadata.source(tag));
        }

        private void collectActions(TemplateNode.Element element, List<String> out) {
            String action = action(element);
            if (action != null && !out.contains(action)) {
                out.add(action);
            }
            for (TemplateNode child : element.children()) {
                if (child instanceof TemplateNode.Element nested) {
                    collectActions(nested, out);
                }
            }
        }

        /**
         * Method names depend only on the actions seen before, so the name given here stays the
         * same once later actions are added.
         */
        private String method(String action) {
            // Registering first lets the resolver see this action among all earlier ones; a
            // repeated action is not added twice.
            if (!actions.contains(action)) {
                actions.add(action);
            }
            for (AndroidNativeAction resolved : AndroidNativeAction.resolve(actions)) {
                if (resolved.name().equals(action)) {
                    return resolved.methodName();
                }
            }
            // Reached only if the resolver returns no entry with this action's name.
            throw new IllegalStateException("Action was not resolved: " + action);
        }
    }

    /**
     * Returns null for a tag without a native view: j-component, and j-* tags whose Android
     * coverage is custom, fallback or missing. Unknown HTML tags render as containers (with a
     * warning from the caller).
     */
    private static String viewName(TemplateNode.Element element, String tag) {
        // Rows and columns are plain layouts and do not go through the coverage table.
        if ("j-row".equals(tag) || "j-col".equals(tag)) {
            return "LinearLayout";
        }
        if (tag.startsWith("j-")) {
            // A j-* tag missing from the coverage map gives null, which the caller turns into a
            // fallback island.
            return COMPONENT_VIEWS.get(tag);
        }
        if (CONTAINER_TAGS.contains(tag)) {
            return "LinearLayout";
        }
        if (TEXT_TAGS.contains(tag)) {
            return "TextView";
        }
        return switch (tag) {
            case "button" -> "Button";
            // A missing type counts as "text". Types other than checkbox, radio and range, such as
            // email or password, become EditText, and decorate picks their input type.
            case "input" -> switch (element.staticAttrs().getOrDefault("type", "text").toLowerCase(Locale.ROOT)) {
                case "checkbox" -> "CheckBox";
                case "radio" -> "RadioButton";
                case "range" -> "SeekBar";
                default -> "EditText";
            };
            case "textarea" -> "EditText";
            case "select" -> "Spinner";
            case "img" -> "ImageView";
            case "hr" -> "View";
            case "progress", "meter" -> "ProgressBar";
            case "table" -> "TableLayout";
            case "tr" -> "TableRow";
            // Every tag in CONTROL_TAGS is matched above, so only unknown HTML tags reach this
            // default.
            default -> "LinearLayout";
        };
    }

    private static Map<String, String> componentViews() {
        Map<String, String> views = new LinkedHashMap<>();
        for (NativeComponentCoverage component : MelsarenNativeCoverage.android().components()) {
            // Only components whose Android status is native or partial get a view; all others are
            // left out and so become islands.
            if (component.status() != NativeComponentStatus.NATIVE && component.status() != NativeComponentStatus.PARTIAL) {
                continue;
            }
            // The surface lists views separated by "/", and the first one is used:
            // "TextView/Button" gives TextView.
            String view = component.nativeSurface().split("/")[0].trim();
            // The root is already a ScrollView, and a nested vertical scroll would not scroll.
            views.put(component.tag(), "ScrollView".equals(view) ? "LinearLayout" : view);
        }
        // A later entry for the same tag replaces an earlier one, and the finished map cannot be
        // changed.
        return Map.copyOf(views);
    }

    private static Map<String, String> layout(String view, boolean horizontal) {
        Map<String, String> attrs = new LinkedHashMap<>();
        // In a horizontal parent every child wraps its width so siblings share the row. Elsewhere
        // only compact controls wrap and the rest fill the parent.
        attrs.put("android:layout_width", horizontal || WRAP_WIDTH_VIEWS.contains(view) ? "wrap_content" : "match_parent");
        // Height is always wrap_content here; decorate overrides it for spacer and divider views.
        attrs.put("android:layout_height", "wrap_content");
        return attrs;
    }

    /**
     * Adds orientation, theme style and the static attributes each kind of view understands.
     */
    private static void decorate(Map<String, String> attrs, String view, String tag, TemplateNode.Element element, boolean row) {
        Map<String, String> statics = element.staticAttrs();
        switch (view) {
            // LinearLayout is the only view that gets an orientation here, set from the row flag.
            case "LinearLayout" -> attrs.put("android:orientation", row ? "horizontal" : "vertical");
            case "TextView" -> attrs.put("style", "@style/MelsarenNativeText");
            case "Button" -> attrs.put("style", "@style/MelsarenNativeButton");
            case "EditText" -> {
                attrs.put("style", "@style/MelsarenNativeInput");
                String type = statics.getOrDefault("type", "").toLowerCase(Locale.ROOT);
                attrs.put("android:inputType", switch (type) {
                    case "password" -> "textPassword";
                    case "email" -> "textEmailAddress";
                    case "number" -> "numberDecimal|numberSigned";
                    case "tel" -> "phone";
                    // Types not listed fall through to this default: multi-line for textarea,
                    // j-textarea and j-editor, and single-line text otherwise.
                    default -> "textarea".equals(tag) || "j-textarea".equals(tag) || "j-editor".equals(tag)
                        ? "textMultiLine"
                        : "text";
                });
            }
            case "CheckBox", "RadioButton", "Switch" -> {
                attrs.put("style", "@style/MelsarenNativeChoice");
                // The attribute's presence is enough, whatever its value, as with disabled below.
                if (statics.containsKey("checked")) {
                    attrs.put("android:checked", "true");
                }
            }
            case "ImageView" -> {
                attrs.put("android:adjustViewBounds", "true");
                putIfText(attrs, "android:contentDescription", statics.getOrDefault("alt", "").trim());
            }
            case "SeekBar" -> {
                // Non-numeric or negative values fall back: max to 100 and progress to 0.
                attrs.put("android:max", number(statics.get("max"), "100"));
                attrs.put("android:progress", number(statics.get("value"), "0"));
            }
            case "ProgressBar" -> {
                // Tags mentioning spinner or circular keep the default circular indeterminate
                // style; others become a horizontal bar with max and progress.
                if (!tag.contains("spinner") && !tag.contains("circular")) {
                    attrs.put("style", "?android:attr/progressBarStyleHorizontal");
                    attrs.put("android:max", number(statics.get("max"), "100"));
                    attrs.put("android:progress", number(statics.get("value"), "0"));
                }
            }
            case "View" -> {
                // j-space becomes a blank spacer of the medium spacing height; any other View
                // becomes a 1dp outline-coloured divider.
                if ("j-space".equals(tag)) {
                    attrs.put("android:layout_height", "@dimen/melsaren_space_md");
                } else {
                    attrs.put("android:layout_height", "1dp");
                    attrs.put("android:background", "@color/melsaren_color_outline");
                }
            }
            default -> {
            }
        }
        // This runs after the switch, so a card's style replaces any style the view case set.
        if ("j-card".equals(tag)) {
            attrs.put("style", "@style/MelsarenNativeCard");
        }
        // Heading sizes are set whatever view the heading became.
        if ("h1".equals(tag)) {
            attrs.put("android:textSize", "@dimen/melsaren_type_headline_large");
        } else if (HEADING_TAGS.contains(tag)) {
            attrs.put("android:textSize", "@dimen/melsaren_type_title_medium");
        }
        if (BOLD_TAGS.contains(tag) && "TextView".equals(view)) {
            attrs.put("android:textStyle", "bold");
        }
        if (statics.containsKey("disabled")) {
            attrs.put("android:enabled", "false");
        }
    }

    /**
     * Bound attributes (except class, style and key) and the model, if, show and text directives.
     * A text directive is an interpolation into android:text.
     */
    private static List<NativeBinding> bindings(TemplateNode.Element element) {
        List<NativeBinding> bindings = new ArrayList<>();
        for (Map.Entry<String, String> bound : element.boundAttrs().entrySet()) {
            if (!BOUND_ATTRIBUTES_SKIPPED.contains(bound.getKey())) {
                bindings.add(new NativeBinding(NativeBindingKind.BOUND_ATTRIBUTE, bound.getKey(), "", bound.getValue()));
            }
        }
        for (TemplateNode.Directive directive : element.directives()) {
            // Other directives, such as for, produce no binding; element warns about for on its
            // own.
            switch (directive.name()) {
                case "model", "if", "show" ->
                    bindings.add(new NativeBinding(NativeBindingKind.DIRECTIVE, directive.name(), "", directive.expression()));
                // A text directive becomes the same kind of binding as interpolated child text,
                // targeting android:text.
                case "text" ->
                    bindings.add(new NativeBinding(NativeBindingKind.INTERPOLATION, "text", "android:text", directive.expression()));
                default -> {
                }
            }
        }
        return bindings;
    }

    /**
     * The element's action: a click handler (@click, data-jvl-on-click, data-jv-on-click,
     * data-jv-action) or else a route link (href or to starting with "/" or "#/"). A call without
     * arguments drops its parentheses: "save()" gives "save".
     */
    private static String action(TemplateNode.Element element) {
        // Candidates are checked in order (@click, then the three data attributes), and the first
        // non-blank one wins.
        List<String> candidates = new ArrayList<>();
        TemplateNode.EventBinding click = element.events().get("click");
        if (click != null) {
            candidates.add(click.expression());
        }
        candidates.add(element.staticAttrs().get("data-jvl-on-click"));
        candidates.add(element.staticAttrs().get("data-jv-on-click"));
        candidates.add(element.staticAttrs().get("data-jv-action"));
        for (String candidate : candidates) {
            if (candidate != null && !candidate.isBlank()) {
                String action = candidate.trim();
                // Only a call with empty parentheses is shortened: "save()" and "user.save( )"
                // give "save" and "user.save", while "save(item)" stays whole.
                return action.matches("[\\w.$-]+\\(\\s*\\)") ? action.substring(0, action.indexOf('(')) : action;
            }
        }
        for (String key : List.of("to", "href")) {
            String link = element.staticAttrs().getOrDefault(key, "").trim();
            if (link.startsWith("/") || link.startsWith("#/")) {
                return link;
            }
        }
        return null;
    }

    private static boolean hasDirective(TemplateNode.Element element, String name) {
        return element.directives().stream().anyMatch(directive -> directive.name().equals(name));
    }

    private static boolean hasClass(TemplateNode.Element element, String token) {
        // Tokens must match exactly: class "row wide" counts as a row, but "rows" does not.
        return List.of(element.staticAttrs().getOrDefault("class", "").split("\\s+")).contains(token);
    }

    private static boolean inlineOnly(List<TemplateNode> nodes) {
        // Text and interpolation nodes never stop a list from being inline, and an empty list
        // counts as inline.
        for (TemplateNode node : nodes) {
            if (node instanceof TemplateNode.Element element && !mergeable(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An inline element without an action, bindings or directives of its own merges into the
     * surrounding text. Icons are dropped from text, so they also merge.
     */
    private static boolean mergeable(TemplateNode.Element element) {
        String tag = element.tag().toLowerCase(Locale.ROOT);
        if (SKIPPED_TAGS.contains(tag) || icon(element)) {
            return true;
        }
        // The check recurses through inlineOnly, so <b><span>x</span></b> merges, while <b>
        // holding a <div> or a clickable <a> does not.
        return INLINE_TAGS.contains(tag)
            && action(element) == null
            && element.boundAttrs().isEmpty()
            && element.directives().isEmpty()
            && inlineOnly(element.children());
    }

    private static boolean icon(TemplateNode.Element element) {
        String tag = element.tag().toLowerCase(Locale.ROOT);
        String classes = element.staticAttrs().getOrDefault("class", "");
        // Class matching is by substring, so "material-symbols-outlined" also counts as an icon.
        return ICON_TAGS.contains(tag) || classes.contains("material-symbols") || classes.contains("material-icons");
    }

    /**
     * Collects the text of the nodes: plain is the static text without interpolations, expression
     * is a single interpolated expression ("count") or the whole text with its {{ }} markers when
     * text and interpolations mix. Whitespace collapses to single spaces.
     */
    private static Text text(List<TemplateNode> nodes) {
        // Text starting "Count: " followed by an interpolation of count gives whole "Count: {{
        // count }}", plain "Count:", and that whole string as the expression.
        StringBuilder full = new StringBuilder();
        appendText(nodes, full);
        String whole = full.toString().replaceAll("\\s+", " ").trim();
        String plain = INTERPOLATION.matcher(whole).replaceAll("").replaceAll("\\s+", " ").trim();
        String expression = "";
        var matcher = INTERPOLATION.matcher(whole);
        // matches() spans the whole text. For "{{ a }} {{ b }}", the lazy group can stretch to "a
        // }} {{ b", so the "{{" check rejects it and the whole text becomes the expression.
        if (matcher.matches() && !matcher.group(1).contains("{{")) {
            expression = matcher.group(1);
        } else if (matcher.reset().find()) {
            expression = whole;
        }
        return new Text(plain, expression);
    }

    private static void appendText(List<TemplateNode> nodes, StringBuilder out) {
        for (TemplateNode node : nodes) {
            if (node instanceof TemplateNode.Text text) {
                // Entities are decoded here, so static text is stored raw and escaped again only
                // when the XML is written.
                out.append(decodeEntities(text.content()));
            } else if (node instanceof TemplateNode.Interpolation interpolation) {
                out.append("{{ ").append(interpolation.expression()).append(" }}");
            } else if (node instanceof TemplateNode.Element element) {
                String tag = element.tag().toLowerCase(Locale.ROOT);
                if (SKIPPED_TAGS.contains(tag) || icon(element)) {
                    continue;
                }
                // Spaces around nested content keep words from joining: "<b>a</b><i>b</i>" reads
                // "a b" once whitespace collapses in text.
                out.append(' ');
                appendText(element.children(), out);
                out.append(' ');
            }
        }
    }

    private static String decodeEntities(String text) {
        // &amp; is decoded last so "&amp;lt;" yields "&lt;" rather than "<".
        return text.replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&apos;", "'")
            .replace("&amp;", "&");
    }

    /**
     * Lowercases and turns every run of other characters into "_"; returns "" when the result does
     * not start with a letter.
     */
    static String resourceName(String raw) {
        // "Main Header!" gives "main_header", a null gives "", and runs of underscores collapse to
        // one.
        String name = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_]+", "_")
            .replaceAll("_+", "_")
            .replaceAll("^_+|_+$", "");
        // A name starting with a digit, such as "1st", or one that ends up empty gives "".
        return name.matches("[a-z][a-z0-9_]*") ? name : "";
    }

    private static String number(String value, String fallback) {
        String v = value == null ? "" : value.trim();
        // Only plain digit strings pass: "50" stays, while "-1", "2.5" and null give the fallback.
        return v.matches("\\d+") ? v : fallback;
    }

    private static void putIfText(Map<String, String> attrs, String name, String value) {
        // Null or blank values add no attribute, so no empty text, hint or description is written.
        if (value != null && !value.isBlank()) {
            attrs.put(name, value);
        }
    }

    private static void writeXml(NativeNode node, StringBuilder out, int depth) {
        // Each nesting level adds four spaces of indent, and each attribute sits on its own line
        // one level deeper than its tag.
        String indent = "    ".repeat(depth);
        out.append(indent).append('<').append(node.name());
        for (Map.Entry<String, String> attr : node.attributes().entrySet()) {
            String value = attr.getValue();
            if (Set.of("android:text", "android:hint", "android:contentDescription").contains(attr.getKey())) {
                // Android escaping runs before XML escaping, so the backslashes it adds come
                // through unchanged.
                value = androidText(value);
            }
            out.append('\n').append(indent).append("    ").append(attr.getKey())
                .append("=\"").append(escapeXml(value)).append('"');
        }
        // A childless node is written as a self-closing element.
        if (node.children().isEmpty()) {
            out.append(" />\n");
            return;
        }
        out.append(">\n");
        for (NativeNode child : node.children()) {
            writeXml(child, out, depth + 1);
        }
        out.append(indent).append("</").append(node.name()).append(">\n");
    }

    /**
     * Android reads a leading @ or ? in a literal text as a resource reference, and a backslash as
     * an escape, so these are escaped.
     */
    private static String androidText(String value) {
        // Backslashes are doubled first so the escape added next is not doubled too. "@home"
        // becomes "\@home", and "a\b" becomes "a\\b".
        String text = value.replace("\\", "\\\\");
        return text.startsWith("@") || text.startsWith("?") ? "\\" + text : text;
    }

    private static String escapeXml(String value) {
        // & is replaced first so the entities produced by the later replacements are not escaped
        // again.
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    private record Text(String plain, String expression) {
        /**
         * Text counts as empty only when it has neither static text nor an expression.
         */
        boolean isEmpty() {
            return plain.isEmpty() && expression.isEmpty();
        }
    }
}
