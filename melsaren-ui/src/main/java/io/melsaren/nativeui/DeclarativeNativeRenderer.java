/*
 * Turns one markup screen into a single screen source for a non-Android platform. render asks
 * AndroidNativeRenderer for the view tree, wraps it in a Screen and calls the one generator that
 * matches the platform. Each generator walks the tree from the root, reduces every node to a View
 * through view(), appends indented lines to the Screen's shared buffer and records each state key
 * the output reads through state(). The tree's warnings and actions are then merged with the
 * generator's warnings and the recorded bindings into a NativeRenderResult. A Screen's buffer,
 * counter and lists only grow, so each Screen serves one generator call, and render builds a fresh
 * one every time.
 */
package io.melsaren.nativeui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes one screen source per declarative platform from the native view tree of
 * {@link AndroidNativeRenderer}: SwiftUI for iOS, JavaFX for desktop, QML for Ubuntu Touch and
 * XAML for Windows Mobile.
 *
 * <p>State is keyed by the template expression and held as text; actions are dispatched by name.
 * The scaffold files written beside the screen must match:
 * <ul>
 *   <li>iOS: {@code MelsarenNativeScreen(state:onAction:)}; {@code MelsarenNativeState} is an
 *   ObservableObject with {@code @Published var values: [String: String]}.</li>
 *   <li>Desktop: {@code MelsarenNativeScreen.create(MelsarenNativeState, Consumer<String>)} returns
 *   the root Parent; {@code MelsarenNativeState.values()} is an
 *   {@code ObservableMap<String, String>}. Both classes are in the default package.</li>
 *   <li>Ubuntu Touch: the screen has {@code property var state} (an object with
 *   {@code property var values} and {@code function set(key, value)}) and
 *   {@code signal action(string name)}.</li>
 *   <li>Windows Mobile: {@code MelsarenNative.MelsarenNativeScreen} is a UserControl whose
 *   code-behind handles {@code OnAction} (the action name is the sender's Tag) and whose
 *   DataContext has a string indexer over the state values.</li>
 * </ul>
 */
final class DeclarativeNativeRenderer {
    /**
     * Group 1 is the expression with surrounding spaces trimmed; the lazy match lets "{{ a }} and
     * {{ b }}" yield two matches, "a" and "b". Since "." does not match line breaks here, a marker
     * split across lines is not matched.
     */
    private static final Pattern INTERPOLATION = Pattern.compile("\\{\\{\\s*(.*?)\\s*}}");
    /**
     * Node names whose bound text, label, title or value attribute may supply the shown text in
     * view(); for other names such a binding is ignored.
     */
    private static final Set<String> TEXT_VIEWS = Set.of("TextView", "Button", "CheckBox", "RadioButton", "Switch");

    /**
     * Fails on a null platform and on ANDROID. The output file name is "MelsarenNativeScreen"
     * followed by the platform's default extension.
     */
    NativeRenderResult render(NativePlatform platform, String markup, String route) {
        Objects.requireNonNull(platform, "platform");
        if (platform == NativePlatform.ANDROID) {
            throw new IllegalArgumentException("Android screens are rendered as layouts, not declarative sources");
        }
        // The tree is built fresh on every call, and generation starts from its root.
        NativeTreeResult tree = new AndroidNativeRenderer().renderTree(markup, route);
        Screen screen = new Screen(platform, route, tree);
        // ANDROID was rejected above, so its arm is never reached here.
        String content = switch (platform) {
            case IOS -> screen.swift();
            case DESKTOP -> screen.javafx();
            case UBUNTU_TOUCH -> screen.qml();
            case WINDOWS_MOBILE -> screen.xaml();
            case ANDROID -> "";
        };
        // The tree's warnings come first and the generator's follow in insertion order; the
        // generator's set has already dropped repeats of the same message.
        List<String> warnings = new ArrayList<>(tree.warnings());
        warnings.addAll(screen.warnings);
        // The result takes the Screen's own binding list, which is complete only because the
        // generator has already run.
        return new NativeRenderResult(content, platform, "MelsarenNativeScreen" + platform.defaultExtension(),
            warnings, tree.actions(), screen.stateBindings);
    }

    /**
     * What the screen code needs from one tree node. Expressions are "" when absent; text is a
     * state expression or a text with {{ }} markers.
     */
    private record View(
        String name,
        String tag,
        String text,
        String textExpression,
        String hint,
        String model,
        String visible,
        String action,
        boolean horizontal,
        boolean island,
        List<NativeNode> children
    ) {
    }

    /**
     * Holds the state of one generation pass: the output buffer, the recorded bindings, the
     * warnings and the JavaFX name counter. None of these are reset, so a second generator call on
     * the same instance would append to the first one's output.
     */
    private static final class Screen {
        private final NativePlatform platform;
        private final String route;
        /**
         * Maps an onClick method name to its action name. If two actions share a method name, the
         * one resolved later replaces the earlier.
         */
        private final Map<String, String> actionsByMethod = new java.util.HashMap<>();
        private final NativeNode root;
        private final List<NativeStateBinding> stateBindings = new ArrayList<>();
        /**
         * Repeated messages, such as the same warning for two nodes with the same source tag, are
         * kept once, in the order first added.
         */
        private final Set<String> warnings = new LinkedHashSet<>();
        private final StringBuilder out = new StringBuilder();
        /**
         * Only the JavaFX generator uses this. It is pre-incremented, so the first node is named
         * n1.
         */
        private int counter;

        Screen(NativePlatform platform, String route, NativeTreeResult tree) {
            this.platform = platform;
            this.route = route;
            this.root = tree.root();
            // Only the resolved actions are registered; a node whose onClick names a method not
            // found here gets no action in view().
            for (AndroidNativeAction action : AndroidNativeAction.resolve(tree.actions())) {
                actionsByMethod.put(action.methodName(), action.name());
            }
        }

        /**
         * Each slot takes the first matching binding and is then locked by its isEmpty check, and
         * bindings with an empty expression are skipped. For example, the bindings [directive "if"
         * = "open", bound "visible" = "shown"] give visible "open". Names are lower-cased first,
         * so a directive named "Model" fills the model slot.
         */
        private View view(NativeNode node) {
            String text = node.attributes().getOrDefault("android:text", "");
            String textExpression = "";
            String model = "";
            String visible = "";
            for (NativeBinding binding : node.metadata().bindings()) {
                if (binding.expression().isEmpty()) {
                    continue;
                }
                String name = binding.name().toLowerCase(java.util.Locale.ROOT);
                // An interpolation claims the text slot ahead of any bound text attribute that
                // comes after it; a later interpolation falls through every branch and is dropped.
                if (binding.kind() == NativeBindingKind.INTERPOLATION && textExpression.isEmpty()) {
                    textExpression = binding.expression();
                } else if (binding.kind() == NativeBindingKind.DIRECTIVE && "model".equals(name) && model.isEmpty()) {
                    model = binding.expression();
                } else if ((binding.kind() == NativeBindingKind.DIRECTIVE && ("if".equals(name) || "show".equals(name))
                    || binding.kind() == NativeBindingKind.BOUND_ATTRIBUTE && "visible".equals(name)) && visible.isEmpty()) {
                    visible = binding.expression();
                } else if (binding.kind() == NativeBindingKind.BOUND_ATTRIBUTE && textExpression.isEmpty()
                    && TEXT_VIEWS.contains(node.name()) && Set.of("text", "label", "title", "value").contains(name)) {
                    textExpression = binding.expression();
                }
            }
            // The action is "" when onClick is absent or names no resolved action. A node is
            // horizontal when its orientation is "horizontal" or when it is a TableRow, and it is
            // an island when its android:tag equals ISLAND_TAG.
            return new View(
                node.name(),
                node.metadata().sourceTag(),
                text,
                textExpression,
                node.attributes().getOrDefault("android:hint", ""),
                model,
                visible,
                actionsByMethod.getOrDefault(node.attributes().getOrDefault("android:onClick", ""), ""),
                "horizontal".equals(node.attributes().get("android:orientation")) || "TableRow".equals(node.name()),
                AndroidNativeRenderer.ISLAND_TAG.equals(node.attributes().get("android:tag")),
                node.children());
        }

        /**
         * Records the state the screen reads; a mixed text records each of its expressions.
         */
        private void state(View view, NativeBindingKind kind, String name, String target, String expression) {
            // Interpolated text is split into its separate expressions; a model or visibility
            // value is recorded as a single expression.
            List<String> expressions = kind == NativeBindingKind.INTERPOLATION
                ? AndroidNativeRenderer.textExpressions(expression)
                : List.of(expression);
            for (String value : expressions) {
                // Bindings are appended without removing duplicates, so a key read by two nodes,
                // or twice by one node, appears more than once.
                stateBindings.add(new NativeStateBinding(route, view.tag(), kind, name, target, value));
            }
        }

        /**
         * A bound text is recorded and passed through the platform's bound formatter. Otherwise
         * the literal formatter gets the node text, or the source tag for an island. In Swift,
         * textExpression "count" gives state.text("count"), and the literal Hi gives "Hi" in
         * quotes. Callers invoke this for every node, including containers, so a bound container
         * is recorded as well.
         */
        private String shownText(View view, String target, Function<String, String> bound, Function<String, String> literal) {
            if (!view.textExpression().isEmpty()) {
                state(view, NativeBindingKind.INTERPOLATION, "text", target, view.textExpression());
                return bound.apply(view.textExpression());
            }
            return literal.apply(view.island() ? view.tag() : view.text());
        }

        /**
         * Four spaces per depth level. Passing "" writes a blank line, with spaces for any depth
         * above zero.
         */
        private void line(int depth, String text) {
            out.append("    ".repeat(depth)).append(text).append('\n');
        }

        // ---- SwiftUI ----

        String swift() {
            // The view body is one expression, written by walking from the root at depth 2.
            line(0, "import SwiftUI");
            line(0, "");
            line(0, "struct MelsarenNativeScreen: View {");
            line(1, "@ObservedObject var state: MelsarenNativeState");
            line(1, "var onAction: (String) -> Void = { _ in }");
            line(0, "");
            line(1, "var body: some View {");
            swiftNode(root, 2);
            line(1, "}");
            line(0, "}");
            line(0, "");
            // The helpers read a missing key as "". truthy treats "", "false", "0" and "null" as
            // false, the same set that the JavaFX and QML helpers use. The number binding reads
            // non-numeric text as 0 and writes numbers back with String().
            line(0, "fileprivate extension MelsarenNativeState {");
            line(1, "func text(_ key: String) -> String { values[key] ?? \"\" }");
            line(1, "func truthy(_ key: String) -> Bool { ![\"\", \"false\", \"0\", \"null\"].contains(text(key)) }");
            line(1, "func binding(_ key: String) -> Binding<String> {");
            line(2, "Binding(get: { self.text(key) }, set: { self.values[key] = $0 })");
            line(1, "}");
            line(1, "func flag(_ key: String) -> Binding<Bool> {");
            line(2, "Binding(get: { self.truthy(key) }, set: { self.values[key] = $0 ? \"true\" : \"false\" })");
            line(1, "}");
            line(1, "func number(_ key: String) -> Binding<Double> {");
            line(2, "Binding(get: { Double(self.text(key)) ?? 0 }, set: { self.values[key] = String($0) })");
            line(1, "}");
            line(0, "}");
            return out.toString();
        }

        /**
         * A node with a visibility expression is wrapped in an if block. depth is raised so that
         * the node sits inside the block, and the block is closed at depth - 1 after the switch.
         */
        private void swiftNode(NativeNode node, int depth) {
            View view = view(node);
            if (!view.visible().isEmpty()) {
                state(view, NativeBindingKind.DIRECTIVE, "if", "visible", view.visible());
                line(depth, "if state.truthy(" + quote(view.visible()) + ") {");
                depth++;
            }
            // The label is built, and a bound text recorded, before the kind is known, so this
            // happens even for node kinds that never print the label.
            String label = shownText(view, "text", this::swiftText, DeclarativeNativeRenderer::quote);
            // Only text views, frame layouts and the default stacks attach this gesture; buttons
            // call onAction from their own closure.
            String tap = view.action().isEmpty() ? "" : ".onTapGesture { onAction(" + quote(view.action()) + ") }";
            // Islands are matched through "Island" whatever their node name, so they always render
            // as dimmed text.
            switch (view.island() ? "Island" : view.name()) {
                case "Island" -> line(depth, "Text(" + label + ").foregroundColor(.secondary)");
                case "ScrollView" -> swiftBlock(view, depth, "ScrollView {", "}");
                case "HorizontalScrollView" -> swiftBlock(view, depth, "ScrollView(.horizontal) {", "}");
                case "FrameLayout" -> swiftBlock(view, depth, "ZStack(alignment: .topLeading) {", "}" + tap);
                case "TextView" -> line(depth, "Text(" + label + ")" + tap);
                // A button without an action gets an empty closure.
                case "Button" -> line(depth, "Button(" + label + ") { " + (view.action().isEmpty() ? "" : "onAction(" + quote(view.action()) + ")") + " }");
                // Without a model, the field shows the node's literal text through a constant
                // binding that user edits cannot change.
                case "EditText" -> line(depth, "TextField(" + quote(view.hint()) + ", text: " + swiftModel(view, "text", "binding", ".constant(" + quote(view.text()) + ")") + ")");
                case "CheckBox", "RadioButton", "Switch" -> line(depth, "Toggle(" + label + ", isOn: " + swiftModel(view, "isOn", "flag", ".constant(false)") + ")");
                // The slider range is always 0 to 100, whatever the source node says.
                case "SeekBar", "RatingBar" -> line(depth, "Slider(value: " + swiftModel(view, "value", "number", ".constant(0)") + ", in: 0...100)");
                case "Spinner" -> line(depth, "Picker(" + quote(view.hint()) + ", selection: " + swiftModel(view, "selection", "binding", ".constant(\"\")") + ") { EmptyView() }");
                case "DatePicker", "TimePicker" -> line(depth, "DatePicker(" + quote(view.hint()) + ", selection: .constant(Date()))");
                case "ImageView" -> line(depth, "Image(systemName: \"photo\")");
                case "ProgressBar" -> line(depth, "ProgressView()");
                // A plain View with the tag "j-space" becomes a flexible spacer; any other plain
                // View becomes a divider.
                case "View" -> line(depth, "j-space".equals(view.tag()) ? "Spacer()" : "Divider()");
                // Every name without its own case, unknown ones included, becomes a stack. Padding
                // is added only to the root's first child, compared by identity; the root itself
                // gets none, and if the root has no children, no node is padded.
                default -> swiftBlock(view, depth,
                    (view.horizontal() ? "HStack(alignment: .center, spacing: 8) {" : "VStack(alignment: .leading, spacing: 8) {"),
                    "}" + (node == root.children().stream().findFirst().orElse(null) ? ".padding()" : "") + tap);
            }
            if (!view.visible().isEmpty()) {
                line(depth - 1, "}");
            }
        }

        /**
         * The children are written one level deeper. close may carry modifiers after the brace,
         * such as padding or a tap gesture.
         */
        private void swiftBlock(View view, int depth, String open, String close) {
            line(depth, open);
            for (NativeNode child : view.children()) {
                swiftNode(child, depth + 1);
            }
            line(depth, close);
        }

        /**
         * With a model, this records the binding under the given target and returns a state helper
         * call; for example, the model "name" with the helper "binding" gives
         * state.binding("name"). Without a model, it returns the fallback and records nothing.
         */
        private String swiftModel(View view, String target, String helper, String fallback) {
            if (view.model().isEmpty()) {
                return fallback;
            }
            state(view, NativeBindingKind.DIRECTIVE, "model", target, view.model());
            return "state." + helper + "(" + quote(view.model()) + ")";
        }

        /**
         * "count" gives "\(state.text("count"))"; text around {{ }} markers stays literal.
         */
        private String swiftText(String expression) {
            // An expression without markers is treated as a single state key.
            if (!expression.contains("{{")) {
                return "state.text(" + quote(expression) + ")";
            }
            // The expression "Hi {{ name }}!" becomes the literal "Hi \(state.text("name"))!".
            // Literal parts go through escape, and each key goes through quote inside the
            // interpolation.
            StringBuilder literal = new StringBuilder("\"");
            Matcher matcher = INTERPOLATION.matcher(expression);
            int last = 0;
            while (matcher.find()) {
                literal.append(escape(expression.substring(last, matcher.start())))
                    .append("\\(state.text(").append(quote(matcher.group(1))).append("))");
                last = matcher.end();
            }
            // The text after the last marker, which is the whole expression if no marker matched,
            // closes the literal.
            return literal.append(escape(expression.substring(last))).append('"').toString();
        }

        // ---- JavaFX ----

        String javafx() {
            line(0, "import java.util.function.Consumer;");
            line(0, "import java.util.regex.Matcher;");
            line(0, "import java.util.regex.Pattern;");
            line(0, "import javafx.beans.binding.Bindings;");
            line(0, "import javafx.beans.binding.BooleanBinding;");
            line(0, "import javafx.beans.binding.StringBinding;");
            line(0, "import javafx.beans.property.Property;");
            line(0, "import javafx.collections.MapChangeListener;");
            line(0, "import javafx.geometry.Insets;");
            line(0, "import javafx.scene.Parent;");
            line(0, "import javafx.scene.control.*;");
            line(0, "import javafx.scene.image.ImageView;");
            line(0, "import javafx.scene.layout.*;");
            line(0, "");
            line(0, "public final class MelsarenNativeScreen {");
            // The extra escaping in this line produces a generated pattern identical to
            // INTERPOLATION, so the desktop screen splits markers the way this class does.
            line(1, "private static final Pattern INTERPOLATION = Pattern.compile(\"\\\\{\\\\{\\\\s*(.*?)\\\\s*}}\");");
            line(0, "");
            line(1, "private MelsarenNativeScreen() {");
            line(1, "}");
            line(0, "");
            line(1, "public static Parent create(MelsarenNativeState state, Consumer<String> onAction) {");
            // The root is declared with no parent, so it is never added to a pane; its variable
            // becomes the returned Parent.
            String rootName = javafxNode(root, null);
            line(2, "return " + rootName + ";");
            line(1, "}");
            line(0, "");
            // Generated helpers. resolve uses quoteReplacement, so state values containing $ or \
            // are inserted literally. The text and truthy bindings recompute on any change to the
            // map. The bind* methods are two-way: property edits are written to the map, and map
            // changes are copied back only when they differ from the property, which stops endless
            // echoes. number falls back to 0 on unparsable text.
            for (String helper : List.of(
                "private static String resolve(MelsarenNativeState state, String expression) {",
                "    if (!expression.contains(\"{{\")) {",
                "        return state.values().getOrDefault(expression, \"\");",
                "    }",
                "    Matcher matcher = INTERPOLATION.matcher(expression);",
                "    StringBuilder out = new StringBuilder();",
                "    while (matcher.find()) {",
                "        matcher.appendReplacement(out, Matcher.quoteReplacement(state.values().getOrDefault(matcher.group(1), \"\")));",
                "    }",
                "    matcher.appendTail(out);",
                "    return out.toString();",
                "}",
                "",
                "private static StringBinding text(MelsarenNativeState state, String expression) {",
                "    return Bindings.createStringBinding(() -> resolve(state, expression), state.values());",
                "}",
                "",
                "private static boolean truthy(String value) {",
                "    return !value.isEmpty() && !\"false\".equals(value) && !\"0\".equals(value) && !\"null\".equals(value);",
                "}",
                "",
                "private static BooleanBinding truthy(MelsarenNativeState state, String key) {",
                "    return Bindings.createBooleanBinding(() -> truthy(resolve(state, key)), state.values());",
                "}",
                "",
                "private static void bindText(Property<String> property, MelsarenNativeState state, String key) {",
                "    property.setValue(resolve(state, key));",
                "    property.addListener((observable, before, after) -> state.values().put(key, after == null ? \"\" : after));",
                "    state.values().addListener((MapChangeListener<String, String>) change -> {",
                "        if (key.equals(change.getKey()) && change.wasAdded() && !change.getValueAdded().equals(property.getValue())) {",
                "            property.setValue(change.getValueAdded());",
                "        }",
                "    });",
                "}",
                "",
                "private static void bindFlag(Property<Boolean> property, MelsarenNativeState state, String key) {",
                "    property.setValue(truthy(resolve(state, key)));",
                "    property.addListener((observable, before, after) -> state.values().put(key, String.valueOf(after)));",
                "    state.values().addListener((MapChangeListener<String, String>) change -> {",
                "        if (key.equals(change.getKey()) && change.wasAdded()) {",
                "            property.setValue(truthy(change.getValueAdded()));",
                "        }",
                "    });",
                "}",
                "",
                "private static void bindNumber(Property<Number> property, MelsarenNativeState state, String key) {",
                "    property.setValue(number(resolve(state, key)));",
                "    property.addListener((observable, before, after) -> state.values().put(key, String.valueOf(after)));",
                "    state.values().addListener((MapChangeListener<String, String>) change -> {",
                "        if (key.equals(change.getKey()) && change.wasAdded() && number(change.getValueAdded()) != property.getValue().doubleValue()) {",
                "            property.setValue(number(change.getValueAdded()));",
                "        }",
                "    });",
                "}",
                "",
                "private static double number(String value) {",
                "    try {",
                "        return Double.parseDouble(value);",
                "    } catch (NumberFormatException e) {",
                "        return 0;",
                "    }",
                "}")) {
                // Helper lines sit one level inside the class, and blank separators are left
                // unindented.
                line(helper.isEmpty() ? 0 : 1, helper);
            }
            line(0, "}");
            return out.toString();
        }

        /**
         * Declares the node as a local variable, adds it to its parent pane and returns its name.
         */
        private String javafxNode(NativeNode node, String parent) {
            // Names follow pre-order: the root is n1 and its first child is n2. A pane is declared
            // before its children, each child adds itself to the pane after its own setup, and the
            // pane is added to its parent last.
            View view = view(node);
            String name = "n" + (++counter);
            // label is either a call like text(state, "count") or a quoted literal.
            String label = shownText(view, "text", expression -> "text(state, " + quote(expression) + ")", DeclarativeNativeRenderer::quote);
            // A bound control is created with empty text and then bound, because a bound text
            // property cannot also be set.
            boolean boundLabel = !view.textExpression().isEmpty();
            List<NativeNode> children = view.children();
            String pane = null;
            switch (view.island() ? "Island" : view.name()) {
                // Only the first child becomes the scroll content; further children are not
                // rendered. fitToWidth is true only for the vertical ScrollView.
                case "ScrollView", "HorizontalScrollView" -> {
                    line(2, "ScrollPane " + name + " = new ScrollPane();");
                    line(2, name + ".setFitToWidth(" + "ScrollView".equals(view.name()) + ");");
                    if (!children.isEmpty()) {
                        // The content is built with no parent, so it is attached through
                        // setContent instead of getChildren.
                        String content = javafxNode(children.get(0), null);
                        line(2, name + ".setContent(" + content + ");");
                    }
                    children = List.of();
                }
                case "Island", "TextView" -> {
                    line(2, "Label " + name + " = new Label(" + (boundLabel ? "" : label) + ");");
                    line(2, name + ".setWrapText(true);");
                    if (boundLabel) {
                        line(2, name + ".textProperty().bind(" + label + ");");
                    }
                }
                case "Button" -> {
                    line(2, "Button " + name + " = new Button(" + (boundLabel ? "" : label) + ");");
                    if (boundLabel) {
                        line(2, name + ".textProperty().bind(" + label + ");");
                    }
                }
                case "EditText" -> {
                    // Only the input type "textMultiLine" gives a TextArea; every other input type
                    // gives a single-line field.
                    boolean area = "textMultiLine".equals(node.attributes().get("android:inputType"));
                    line(2, (area ? "TextArea " : "TextField ") + name + " = new " + (area ? "TextArea(" : "TextField(") + quote(view.text()) + ");");
                    line(2, name + ".setPromptText(" + quote(view.hint()) + ");");
                    javafxModel(view, name, "text", "bindText(" + name + ".textProperty()");
                }
                case "CheckBox", "RadioButton", "Switch" -> {
                    // A Switch becomes a ToggleButton, since the generated code uses no dedicated
                    // switch control.
                    String type = "CheckBox".equals(view.name()) ? "CheckBox" : "RadioButton".equals(view.name()) ? "RadioButton" : "ToggleButton";
                    line(2, type + " " + name + " = new " + type + "(" + (boundLabel ? "" : label) + ");");
                    if (boundLabel) {
                        line(2, name + ".textProperty().bind(" + label + ");");
                    }
                    javafxModel(view, name, "selected", "bindFlag(" + name + ".selectedProperty()");
                }
                case "SeekBar", "RatingBar" -> {
                    // The range is 0 to 100 and starts at 0; a model binding replaces the start
                    // value with the state's number.
                    line(2, "Slider " + name + " = new Slider(0, 100, 0);");
                    javafxModel(view, name, "value", "bindNumber(" + name + ".valueProperty()");
                }
                case "Spinner" -> {
                    line(2, "ComboBox<String> " + name + " = new ComboBox<>();");
                    javafxModel(view, name, "value", "bindText(" + name + ".valueProperty()");
                }
                case "DatePicker", "TimePicker" -> line(2, "DatePicker " + name + " = new DatePicker();");
                case "ImageView" -> line(2, "ImageView " + name + " = new ImageView();");
                case "ProgressBar" -> line(2, "ProgressIndicator " + name + " = new ProgressIndicator();");
                case "View" -> line(2, ("j-space".equals(view.tag()) ? "Region " + name + " = new Region();" : "Separator " + name + " = new Separator();"));
                // The switch only picks the pane type here; the declaration follows below so that
                // both pane kinds share the padding and child handling.
                case "FrameLayout" -> pane = "StackPane";
                default -> pane = view.horizontal() ? "HBox" : "VBox";
            }
            if (pane != null) {
                // HBox and VBox get spacing 8, and StackPane gets none.
                line(2, pane + " " + name + " = new " + pane + ("StackPane".equals(pane) ? "();" : "(8);"));
                // As in SwiftUI, only the root's first child gets the 16-pixel outer padding.
                if (node == root.children().stream().findFirst().orElse(null)) {
                    line(2, name + ".setPadding(new Insets(16));");
                }
                for (NativeNode child : children) {
                    javafxNode(child, name);
                }
            }
            // Buttons use their action event; any other node runs the action on a mouse click.
            if (!view.action().isEmpty()) {
                line(2, name + (view.name().equals("Button") ? ".setOnAction(event -> " : ".setOnMouseClicked(event -> ")
                    + "onAction.accept(" + quote(view.action()) + "));");
            }
            // managed is bound to visible, so a hidden node also gives up its layout space.
            if (!view.visible().isEmpty()) {
                state(view, NativeBindingKind.DIRECTIVE, "if", "visible", view.visible());
                line(2, name + ".visibleProperty().bind(truthy(state, " + quote(view.visible()) + "));");
                line(2, name + ".managedProperty().bind(" + name + ".visibleProperty());");
            }
            if (parent != null) {
                line(2, parent + ".getChildren().add(" + name + ");");
            }
            return name;
        }

        /**
         * call is an open prefix such as "bindText(n3.textProperty()"; this line completes it as
         * bindText(n3.textProperty(), state, "name");. Nothing is written or recorded without a
         * model.
         */
        private void javafxModel(View view, String name, String target, String call) {
            if (!view.model().isEmpty()) {
                state(view, NativeBindingKind.DIRECTIVE, "model", target, view.model());
                line(2, call + ", state, " + quote(view.model()) + ");");
            }
        }

        // ---- QML ----

        String qml() {
            // The screen is a Flickable that shows only the root's first child as its content. The
            // root node and its other children are not rendered.
            line(0, "import QtQuick 2.7");
            line(0, "import QtQuick.Controls 2.2");
            line(0, "import QtQuick.Layouts 1.3");
            line(0, "");
            line(0, "Flickable {");
            line(1, "id: screen");
            line(1, "property var state: null");
            line(1, "signal action(string name)");
            line(1, "clip: true");
            // Adds 32 to the content height to cover the 16-pixel margin that the content item
            // gets on each side.
            line(1, "contentHeight: content.implicitHeight + 32");
            line(0, "");
            List<NativeNode> top = root.children();
            if (!top.isEmpty()) {
                qmlNode(top.get(0), 1, true);
            }
            line(0, "");
            // stateValue returns "" when state is null, has no values or lacks the key. stateText
            // applies the same marker pattern as INTERPOLATION in JavaScript syntax.
            line(1, "function stateValue(key) {");
            line(2, "return state && state.values && state.values[key] !== undefined ? String(state.values[key]) : \"\"");
            line(1, "}");
            line(1, "function stateText(expression) {");
            line(2, "if (expression.indexOf(\"{{\") < 0) return stateValue(expression)");
            line(2, "return expression.replace(/\\{\\{\\s*(.*?)\\s*\\}\\}/g, function(marker, key) { return stateValue(key) })");
            line(1, "}");
            line(1, "function stateTruthy(key) {");
            line(2, "var value = stateValue(key)");
            line(2, "return value !== \"\" && value !== \"false\" && value !== \"0\" && value !== \"null\"");
            line(1, "}");
            // Writes are dropped while no state object is set.
            line(1, "function statePut(key, value) {");
            line(2, "if (state) state.set(key, value)");
            line(1, "}");
            line(0, "}");
            return out.toString();
        }

        /**
         * Maps each node to one QML type. Names without a case, the date and time pickers
         * included, become layouts.
         */
        private void qmlNode(NativeNode node, int depth, boolean top) {
            View view = view(node);
            String label = shownText(view, "text", expression -> "screen.stateText(" + quote(expression) + ")", DeclarativeNativeRenderer::quote);
            String type = switch (view.island() ? "Island" : view.name()) {
                case "Island", "TextView" -> "Text";
                case "Button" -> "Button";
                case "EditText" -> "textMultiLine".equals(node.attributes().get("android:inputType")) ? "TextArea" : "TextField";
                case "CheckBox" -> "CheckBox";
                case "RadioButton" -> "RadioButton";
                case "Switch" -> "Switch";
                case "SeekBar", "RatingBar" -> "Slider";
                case "Spinner" -> "ComboBox";
                case "ImageView" -> "Image";
                case "ProgressBar" -> "BusyIndicator";
                case "View" -> "j-space".equals(view.tag()) ? "Item" : "Rectangle";
                case "FrameLayout" -> "Item";
                case "HorizontalScrollView" -> "Flickable";
                default -> view.horizontal() ? "RowLayout" : "ColumnLayout";
            };
            line(depth, type + " {");
            int inner = depth + 1;
            // The top item is placed with a 16-pixel inset and named content, which the
            // Flickable's contentHeight refers to. Other items fill the layout width, except
            // buttons and checkable controls, which keep their natural width.
            if (top) {
                line(inner, "id: content");
                line(inner, "x: 16");
                line(inner, "y: 16");
                line(inner, "width: screen.width - 32");
            } else if (!"Button".equals(type) && !"CheckBox".equals(type) && !"RadioButton".equals(type) && !"Switch".equals(type)) {
                line(inner, "Layout.fillWidth: true");
            }
            switch (type) {
                case "ColumnLayout", "RowLayout" -> line(inner, "spacing: 8");
                case "Text" -> {
                    line(inner, "text: " + label);
                    line(inner, "wrapMode: Text.Wrap");
                    if (view.island()) {
                        line(inner, "color: \"#64748B\"");
                    }
                }
                case "Button" -> line(inner, "text: " + label);
                case "TextField", "TextArea" -> {
                    line(inner, "placeholderText: " + quote(view.hint()));
                    // Without a model, the field starts from the node's literal text. With a
                    // model, it reads the state value and writes every text change back under the
                    // same key.
                    line(inner, "text: " + qmlModel(view, "text", "screen.stateValue", quote(view.text())));
                    if (!view.model().isEmpty()) {
                        line(inner, "onTextChanged: screen.statePut(" + quote(view.model()) + ", text)");
                    }
                }
                case "CheckBox", "RadioButton", "Switch" -> {
                    line(inner, "text: " + label);
                    line(inner, "checked: " + qmlModel(view, "checked", "screen.stateTruthy", "false"));
                    if (!view.model().isEmpty()) {
                        // The checked state is stored as the text "true" or "false", which
                        // stateTruthy reads back as true or false.
                        line(inner, "onCheckedChanged: screen.statePut(" + quote(view.model()) + ", checked ? \"true\" : \"false\")");
                    }
                }
                case "Slider" -> {
                    line(inner, "from: 0");
                    line(inner, "to: 100");
                    // Number(...) || 0 turns empty or non-numeric state into 0. onMoved fires only
                    // on user drags, so a value set from state is not written back.
                    line(inner, "value: " + (view.model().isEmpty() ? "0" : "Number(" + qmlModel(view, "value", "screen.stateValue", "") + ") || 0"));
                    if (!view.model().isEmpty()) {
                        line(inner, "onMoved: screen.statePut(" + quote(view.model()) + ", String(value))");
                    }
                }
                case "ComboBox" -> {
                    line(inner, "model: []");
                    if (!view.model().isEmpty()) {
                        // The combo box is left with an empty list and its model binding is not
                        // recorded; a warning is added instead.
                        warnings.add("ubuntu-touch: <" + view.tag() + "> model binding needs options from an app-owned delegate.");
                    }
                }
                case "Rectangle" -> {
                    line(inner, "height: 1");
                    line(inner, "color: \"#D7DDE7\"");
                }
                // A spacer has a fixed height of 16; a frame layout takes the height of its
                // children.
                case "Item" -> line(inner, "implicitHeight: " + ("j-space".equals(view.tag()) ? "16" : "childrenRect.height"));
                case "Flickable" -> {
                    line(inner, "implicitHeight: contentItem.childrenRect.height");
                    line(inner, "contentWidth: contentItem.childrenRect.width");
                    line(inner, "clip: true");
                }
                default -> {
                }
            }
            if (!view.visible().isEmpty()) {
                state(view, NativeBindingKind.DIRECTIVE, "if", "visible", view.visible());
                line(inner, "visible: screen.stateTruthy(" + quote(view.visible()) + ")");
            }
            // Buttons use their own click signal; any other item gets a MouseArea that fills it
            // and catches the click.
            if (!view.action().isEmpty()) {
                if ("Button".equals(type)) {
                    line(inner, "onClicked: screen.action(" + quote(view.action()) + ")");
                } else {
                    line(inner, "MouseArea {");
                    line(inner + 1, "anchors.fill: parent");
                    line(inner + 1, "onClicked: screen.action(" + quote(view.action()) + ")");
                    line(inner, "}");
                }
            }
            // An island's children are never rendered.
            for (NativeNode child : view.island() ? List.<NativeNode>of() : view.children()) {
                qmlNode(child, inner, false);
            }
            line(depth, "}");
        }

        /**
         * Same contract as swiftModel: with a model it records the binding and returns
         * reader("key"); otherwise it returns the fallback.
         */
        private String qmlModel(View view, String target, String reader, String fallback) {
            if (view.model().isEmpty()) {
                return fallback;
            }
            state(view, NativeBindingKind.DIRECTIVE, "model", target, view.model());
            return reader + "(" + quote(view.model()) + ")";
        }

        // ---- XAML ----

        String xaml() {
            line(0, "<UserControl");
            line(1, "x:Class=\"MelsarenNative.MelsarenNativeScreen\"");
            line(1, "xmlns=\"http://schemas.microsoft.com/winfx/2006/xaml/presentation\"");
            line(1, "xmlns:x=\"http://schemas.microsoft.com/winfx/2006/xaml\">");
            // Unlike QML, the root node itself is rendered here, directly inside the UserControl.
            xamlNode(root, 1);
            line(0, "</UserControl>");
            return out.toString();
        }

        private void xamlNode(NativeNode node, int depth) {
            View view = view(node);
            // Visibility and models on anything other than EditText are not bound in XAML and are
            // not recorded as state; only a warning is added.
            if (!view.visible().isEmpty() || (!view.model().isEmpty() && !"EditText".equals(view.name()))) {
                warnings.add("windows-mobile: <" + view.tag() + "> visibility and non-text model bindings need an app-owned delegate.");
            }
            // The Tag carries the action name, which the code-behind OnAction handler reads from
            // the sender.
            String click = view.action().isEmpty() ? "" : " Tag=\"" + xml(view.action()) + "\" Click=\"OnAction\"";
            // Only text views and buttons use the click attribute, so actions on any other node,
            // islands included, produce a warning.
            if (!view.action().isEmpty() && (view.island() || !"TextView".equals(view.name()) && !"Button".equals(view.name()))) {
                warnings.add("windows-mobile: <" + view.tag() + "> click actions outside text views and buttons need an app-owned delegate.");
            }
            switch (view.island() ? "Island" : view.name()) {
                case "Island" -> line(depth, "<TextBlock Text=\"" + xml(view.tag()) + "\" Opacity=\"0.6\" />");
                case "TextView" -> {
                    // A text view with an action becomes a HyperlinkButton that wraps its text
                    // block, so it can raise Click.
                    if (!view.action().isEmpty()) {
                        line(depth, "<HyperlinkButton" + click + ">");
                        xamlText(view, depth + 1);
                        line(depth, "</HyperlinkButton>");
                    } else {
                        xamlText(view, depth);
                    }
                }
                case "Button" -> {
                    line(depth, "<Button" + click + ">");
                    xamlText(view, depth + 1);
                    line(depth, "</Button>");
                }
                case "EditText" -> {
                    String text = view.text();
                    // With a model, the text becomes a two-way binding through the DataContext's
                    // string indexer; xml() then escapes the binding text like any other attribute
                    // value.
                    if (!view.model().isEmpty()) {
                        state(view, NativeBindingKind.DIRECTIVE, "model", "Text", view.model());
                        text = "{Binding [" + view.model() + "], Mode=TwoWay}";
                    }
                    boolean area = "textMultiLine".equals(node.attributes().get("android:inputType"));
                    line(depth, "<TextBox PlaceholderText=\"" + xml(view.hint()) + "\" Text=\"" + xml(text) + "\""
                        + (area ? " AcceptsReturn=\"True\" TextWrapping=\"Wrap\"" : "") + " />");
                }
                case "CheckBox", "RadioButton", "Switch" -> {
                    // ToggleSwitch shows its label through Header; CheckBox and RadioButton use
                    // Content.
                    String type = "Switch".equals(view.name()) ? "ToggleSwitch" : view.name();
                    // A literal label fits in an attribute; a bound one needs a property element
                    // holding the run-based text block.
                    if (view.textExpression().isEmpty()) {
                        line(depth, "<" + type + ("ToggleSwitch".equals(type) ? " Header=\"" : " Content=\"") + xml(view.text()) + "\" />");
                    } else {
                        String property = type + ("ToggleSwitch".equals(type) ? ".Header" : ".Content");
                        line(depth, "<" + type + ">");
                        line(depth + 1, "<" + property + ">");
                        xamlText(view, depth + 2);
                        line(depth + 1, "</" + property + ">");
                        line(depth, "</" + type + ">");
                    }
                }
                // The slider, combo box and pickers carry no state binding in XAML.
                case "SeekBar", "RatingBar" -> line(depth, "<Slider Minimum=\"0\" Maximum=\"100\" />");
                case "Spinner" -> line(depth, "<ComboBox PlaceholderText=\"" + xml(view.hint()) + "\" />");
                case "DatePicker" -> line(depth, "<DatePicker />");
                case "TimePicker" -> line(depth, "<TimePicker />");
                case "ImageView" -> line(depth, "<Image />");
                case "ProgressBar" -> line(depth, "<ProgressRing IsActive=\"True\" />");
                case "View" -> line(depth, "j-space".equals(view.tag()) ? "<Border Height=\"16\" />" : "<Border Height=\"1\" Background=\"#D7DDE7\" />");
                case "ScrollView" -> xamlBlock(view, depth, "<ScrollViewer>", "</ScrollViewer>");
                case "HorizontalScrollView" -> xamlBlock(view, depth,
                    "<ScrollViewer HorizontalScrollBarVisibility=\"Auto\" VerticalScrollBarVisibility=\"Disabled\">", "</ScrollViewer>");
                case "FrameLayout" -> xamlBlock(view, depth, "<Grid>", "</Grid>");
                // As in the other generators, only the root's first child gets the 16-pixel outer
                // padding.
                default -> xamlBlock(view, depth,
                    "<StackPanel" + (view.horizontal() ? " Orientation=\"Horizontal\"" : "")
                        + (node == root.children().stream().findFirst().orElse(null) ? " Padding=\"16\"" : "")
                        + " Spacing=\"8\">",
                    "</StackPanel>");
            }
        }

        /**
         * Children are written one level deeper between the given open and close tags.
         */
        private void xamlBlock(View view, int depth, String open, String close) {
            line(depth, open);
            for (NativeNode child : view.children()) {
                xamlNode(child, depth + 1);
            }
            line(depth, close);
        }

        /**
         * A TextBlock whose runs are literal text and {Binding [expression]} values.
         */
        private void xamlText(View view, int depth) {
            // Literal text becomes one wrapping TextBlock; bound text becomes a TextBlock made of
            // runs.
            String expression = view.textExpression();
            if (expression.isEmpty()) {
                line(depth, "<TextBlock Text=\"" + xml(view.text()) + "\" TextWrapping=\"Wrap\" />");
                return;
            }
            // The binding is recorded under the original expression, before a bare key is wrapped
            // below.
            state(view, NativeBindingKind.INTERPOLATION, "text", "Text", expression);
            if (!expression.contains("{{")) {
                // Wrapping a bare key lets the loop below treat it as a single marker: "count"
                // becomes one run, {Binding [count]}.
                expression = "{{ " + expression + " }}";
            }
            // "Hi {{ name }}" gives the runs Hi and {Binding [name]}, each as a Run Text
            // attribute. The start > last check skips empty literal gaps between adjacent markers.
            StringBuilder runs = new StringBuilder();
            Matcher matcher = INTERPOLATION.matcher(expression);
            int last = 0;
            while (matcher.find()) {
                if (matcher.start() > last) {
                    runs.append("<Run Text=\"").append(xml(expression.substring(last, matcher.start()))).append("\" />");
                }
                runs.append("<Run Text=\"").append(xml("{Binding [" + matcher.group(1) + "]}")).append("\" />");
                last = matcher.end();
            }
            // Text after the last marker becomes a final literal run.
            if (last < expression.length()) {
                runs.append("<Run Text=\"").append(xml(expression.substring(last))).append("\" />");
            }
            line(depth, "<TextBlock TextWrapping=\"Wrap\">" + runs + "</TextBlock>");
        }
    }

    /**
     * A double-quoted string literal; the escapes are common to Swift, Java and QML.
     */
    private static String quote(String value) {
        // For example, a"b becomes "a\"b" including the outer quotes.
        return "\"" + escape(value) + "\"";
    }

    private static String escape(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again. Other control characters, such as tabs or carriage returns, pass
        // through unchanged.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static String xml(String value) {
        // & is replaced first so that the entities produced by the later replacements are not
        // escaped twice. Apostrophes are left as they are, since every generated attribute is
        // double-quoted.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
