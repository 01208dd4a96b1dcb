/*
 * Builds Java source text for an Android app that shows Melsaren routes as native layouts.
 * nativeMainActivitySourceNoWebView turns Options into the Activity: it groups bindings by
 * normalized route and emits a layout switch, listener wiring, a refresh pass and one click method
 * per action. The other public methods return fixed classes with only the package filled in. The
 * generated Activity creates the state delegate, host delegate, context and plugins, and the
 * context calls back into the Activity through its Host interface. These classes name each other
 * without imports, so all must share one package.
 */
package io.melsaren.nativeui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Java sources of the Android native-view host: an Activity that shows one layout per route
 * without a WebView, plus the delegate, state, context and plugin classes it calls. All classes
 * go into the app package, beside the generated R class.
 */
public final class AndroidNativeHost {
    /**
     * Only static generators; no instances.
     */
    private AndroidNativeHost() {
    }

    /**
     * webFallbackRoutes lists routes that would need the route-level WebView fallback; this host
     * has none and only logs them.
     */
    public record Options(
        String packageName,
        String activityClassName,
        List<AndroidNativeScreen> screens,
        List<String> actions,
        List<AndroidNativeBinding> bindings,
        List<String> webFallbackRoutes,
        MelsarenNativeFallbackPolicy fallbackPolicy,
        List<MelsarenNativeFallbackIsland> componentIslands
    ) {
    }

    /**
     * The Activity: setContentView per route (the first screen is the start and the default),
     * bindings applied from the state delegate, two-way models, one onX(View) method per action
     * (route actions navigate, others go to the host delegate and then the plugins) and a back
     * stack of routes.
     */
    public static String nativeMainActivitySourceNoWebView(Options options) {
        // Every list in Options is iterated, and the screens list is read at index 0 for the start
        // route and default layout, so an empty screens list throws IndexOutOfBoundsException.
        Objects.requireNonNull(options, "options");
        String pkg = options.packageName();
        String activity = options.activityClassName();
        // Keys are normalized routes, so a binding written as "#/about" joins the "/about" screen.
        // LinkedHashMap and ArrayList keep the input order of the bindings, which is the order of
        // the generated calls within a route.
        Map<String, List<AndroidNativeBinding>> byRoute = new LinkedHashMap<>();
        for (AndroidNativeBinding binding : options.bindings()) {
            byRoute.computeIfAbsent(route(binding.route()), key -> new ArrayList<>()).add(binding);
        }

        // The generated Activity keeps the current route in route and earlier routes in history.
        // navigate pushes the current route before showing the target, and back pops it; an empty
        // history falls to the platform's back behaviour. A route listed in webFallbackRoutes is
        // only logged and then shown like any other route, so without a screen of its own it gets
        // the first screen's layout from layoutFor's default.
        StringBuilder out = new StringBuilder();
        out.append("package ").append(pkg).append(";\n\n");
        // formatted fills the four %s slots in order: the fallback content origin, the class name,
        // the quoted fallback routes joined with ", " (none gives Arrays.asList()), and the quoted
        // first screen route. Each "\\\\" here becomes "\\" in the generated literal, which its
        // compiler reads as one backslash, so the regex escapes the braces. show replaces the
        // layout before attach and refresh, because setContentView creates views with no listeners
        // or values.
        out.append("""
            import android.app.Activity;
            import android.os.Bundle;
            import android.text.Editable;
            import android.text.TextWatcher;
            import android.util.Log;
            import android.view.View;
            import android.widget.CompoundButton;
            import android.widget.ProgressBar;
            import android.widget.SeekBar;
            import android.widget.TextView;
            import java.util.ArrayDeque;
            import java.util.Arrays;
            import java.util.Deque;
            import java.util.List;
            import java.util.regex.Matcher;
            import java.util.regex.Pattern;

            /**
             * Native Melsaren screens without a WebView, written by melsaren build --native-view.
             * Route-level fallback origin: %s.
             */
            public final class %s extends Activity implements MelsarenNativeContext.Host {
                private static final Pattern INTERPOLATION = Pattern.compile("\\\\{\\\\{\\\\s*(.*?)\\\\s*}}");
                private static final List<String> WEB_FALLBACK_ROUTES = Arrays.asList(%s);
                private final Deque<String> history = new ArrayDeque<>();
                private final MelsarenNativeStateDelegate state = new MelsarenNativeStateDelegate();
                private final MelsarenNativeHostDelegate delegate = new MelsarenNativeHostDelegate();
                private MelsarenNativeContext context;
                private String route = %s;
                private boolean binding;

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    context = new MelsarenNativeContext(this, this, state, new MelsarenNativePlugins());
                    delegate.onCreate(context);
                    show(route);
                }

                @Override
                public void navigate(String target) {
                    if (WEB_FALLBACK_ROUTES.contains(target)) {
                        Log.w("Melsaren", "Route " + target + " needs the WebView fallback, which this native build leaves out.");
                    }
                    history.push(route);
                    show(target);
                }

                @Override
                public void onBackPressed() {
                    if (history.isEmpty()) {
                        super.onBackPressed();
                    } else {
                        show(history.pop());
                    }
                }

                private void show(String target) {
                    route = target;
                    setContentView(layoutFor(target));
                    attach();
                    refresh();
                    delegate.onRouteChanged(context, target);
                }

            """.formatted(
                options.fallbackPolicy().contentOrigin(),
                activity,
                String.join(", ", options.webFallbackRoutes().stream().map(AndroidNativeHost::quote).toList()),
                quote(options.screens().get(0).route())));

        // Screens after the first become case labels mapping a route to its R.layout name. The
        // first screen is left to default, which also catches any unknown route. For example,
        // screens "/" and "/about" give one case, "/about", and a default that returns the "/"
        // screen's layout.
        out.append("    private static int layoutFor(String target) {\n");
        out.append("        switch (target) {\n");
        // subList(1, size) skips the first screen; with a single screen the switch has only its
        // default.
        for (AndroidNativeScreen screen : options.screens().subList(1, options.screens().size())) {
            out.append("            case ").append(quote(screen.route())).append(":\n");
            out.append("                return R.layout.").append(screen.layoutName()).append(";\n");
        }
        out.append("            default:\n");
        out.append("                return R.layout.").append(options.screens().get(0).layoutName()).append(";\n");
        out.append("        }\n");
        out.append("    }\n\n");

        // Models and fallback placeholders are wired once per setContentView.
        out.append("    private void attach() {\n");
        // routes(options) also includes routes without a screen, so their bindings are still wired
        // when route equals them. Each route becomes an if-block only when it has a model watcher
        // or an island.
        for (String route : routes(options)) {
            StringBuilder body = new StringBuilder();
            for (AndroidNativeBinding binding : byRoute.getOrDefault(route, List.of())) {
                // Only a DIRECTIVE binding named "model" is two-way. Every binding, this one
                // included, is also written one-way in refresh, which is how a model view gets its
                // starting value.
                if (binding.kind() != NativeBindingKind.DIRECTIVE || !"model".equals(binding.name())) {
                    continue;
                }
                // Each supported target uses a listener that fits its view: text uses a
                // TextWatcher, checked a CompoundButton listener and progress a SeekBar listener.
                // A model on any other target gets no watcher and stays one-way.
                String watcher = switch (binding.androidTarget()) {
                    case "android:text" -> "watchText";
                    case "android:checked" -> "watchChecked";
                    case "android:progress" -> "watchProgress";
                    default -> "";
                };
                if (!watcher.isEmpty()) {
                    body.append("            ").append(watcher).append("(R.id.").append(binding.viewId())
                        .append(", ").append(quote(binding.expression())).append(");\n");
                }
            }
            // Islands are matched by exact route, without route() normalization, so an island's
            // route must already be normalized to meet a screen.
            for (MelsarenNativeFallbackIsland island : options.componentIslands()) {
                if (island.route().equals(route)) {
                    // The view id is passed both as an R.id reference and as a string, along with
                    // the source tag. island() sets the tag as the placeholder's content
                    // description and then hands the placeholder to the host delegate.
                    body.append("            island(R.id.").append(island.viewId()).append(", ")
                        .append(quote(island.viewId())).append(", ").append(quote(island.sourceTag())).append(");\n");
                }
            }
            appendCase(out, route, body);
        }
        out.append("    }\n\n");

        // refresh is public because it implements MelsarenNativeContext.Host, so delegates and
        // plugins can redraw through the context.
        out.append("    @Override\n");
        out.append("    public void refresh() {\n");
        // binding stays true while refresh writes views, and every watcher ignores changes while
        // it is set. Without it, setText on a watched field would fire afterTextChanged, write the
        // text back into state and call refresh from inside refresh.
        out.append("        binding = true;\n");
        for (String route : routes(options)) {
            StringBuilder body = new StringBuilder();
            for (AndroidNativeBinding binding : byRoute.getOrDefault(route, List.of())) {
                String id = "R.id." + binding.viewId();
                String expression = quote(binding.expression());
                // Text and hint are interpolated through text(). Checked, visibility and enabled
                // use state.truthy, and progress goes through number(). For example, view
                // count_label with target android:text and expression "count" emits
                // setText(R.id.count_label, text("count")). Other targets emit nothing.
                String call = switch (binding.androidTarget()) {
                    case "android:text" -> "setText(" + id + ", text(" + expression + "))";
                    case "android:hint" -> "setHint(" + id + ", text(" + expression + "))";
                    case "android:checked" -> "setChecked(" + id + ", state.truthy(" + expression + "))";
                    case "android:progress" -> "setProgress(" + id + ", number(" + expression + "))";
                    case "android:visibility" -> "setVisible(" + id + ", state.truthy(" + expression + "))";
                    case "android:enabled" -> "setEnabled(" + id + ", state.truthy(" + expression + "))";
                    default -> "";
                };
                if (!call.isEmpty()) {
                    body.append("            ").append(call).append(";\n");
                }
            }
            appendCase(out, route, body);
        }
        // Reset after all route blocks, so a user's later edits reach state again.
        out.append("        binding = false;\n");
        out.append("    }\n\n");

        // AndroidNativeAction.resolve supplies the method names, and each becomes public void
        // name(View), the form a layout's android:onClick calls. Names starting with "/" or "#/"
        // are normalized and navigate, so "#/about?x=1" goes to "/about"; any other name goes
        // unchanged to perform.
        for (AndroidNativeAction action : AndroidNativeAction.resolve(options.actions())) {
            String name = action.name();
            boolean routeAction = name.startsWith("/") || name.startsWith("#/");
            out.append("    public void ").append(action.methodName()).append("(View view) {\n");
            out.append("        ").append(routeAction ? "navigate(" + quote(route(name)) + ")" : "perform(" + quote(name) + ")").append(";\n");
            out.append("    }\n\n");
        }

        // perform asks the host delegate first and the plugins only when it returns false, then
        // refreshes whether or not the action was handled, so a handler's state change shows at
        // once. text() looks up an expression without "{{" whole. Otherwise it replaces each {{ x
        // }} with the state value of the trimmed inside: "Total {{ count }}" with count "3" gives
        // "Total 3". number() truncates a parsed double and gives 0 for unparsable text, including
        // "".
        out.append("""
                private void perform(String action) {
                    if (!delegate.onAction(context, action) && !context.plugins().handle(context, action)) {
                        Log.w("Melsaren", "No native handler for action " + action);
                    }
                    refresh();
                }

                private void island(int id, String viewId, String sourceTag) {
                    View placeholder = findViewById(id);
                    if (placeholder != null) {
                        placeholder.setContentDescription(sourceTag);
                        delegate.onFallbackIsland(context, viewId, sourceTag, placeholder);
                    }
                }

                private String text(String expression) {
                    if (!expression.contains("{{")) {
                        return state.value(expression);
                    }
                    Matcher matcher = INTERPOLATION.matcher(expression);
                    StringBuffer out = new StringBuffer();
                    while (matcher.find()) {
                        matcher.appendReplacement(out, Matcher.quoteReplacement(state.value(matcher.group(1))));
                    }
                    matcher.appendTail(out);
                    return out.toString();
                }

                private int number(String expression) {
                    try {
                        return (int) Double.parseDouble(state.value(expression));
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }

                private void setText(int id, String value) {
                    View view = findViewById(id);
                    if (view instanceof TextView && !value.contentEquals(((TextView) view).getText())) {
                        ((TextView) view).setText(value);
                    }
                }

                private void setHint(int id, String value) {
                    View view = findViewById(id);
                    if (view instanceof TextView) {
                        ((TextView) view).setHint(value);
                    }
                }

                private void setChecked(int id, boolean value) {
                    View view = findViewById(id);
                    if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setChecked(value);
                    }
                }

                private void setProgress(int id, int value) {
                    View view = findViewById(id);
                    if (view instanceof ProgressBar) {
                        ((ProgressBar) view).setProgress(value);
                    }
                }

                private void setVisible(int id, boolean value) {
                    View view = findViewById(id);
                    if (view != null) {
                        view.setVisibility(value ? View.VISIBLE : View.GONE);
                    }
                }

                private void setEnabled(int id, boolean value) {
                    View view = findViewById(id);
                    if (view != null) {
                        view.setEnabled(value);
                    }
                }

                private void watchText(int id, final String expression) {
                    View view = findViewById(id);
                    if (!(view instanceof TextView)) {
                        return;
                    }
                    ((TextView) view).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable text) {
                            if (!binding) {
                                state.set(expression, text.toString());
                                refresh();
                            }
                        }
                    });
                }

                private void watchChecked(int id, final String expression) {
                    View view = findViewById(id);
                    if (!(view instanceof CompoundButton)) {
                        return;
                    }
                    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean checked) {
                            if (!binding) {
                                state.set(expression, String.valueOf(checked));
                                refresh();
                            }
                        }
                    });
                }

                private void watchProgress(int id, final String expression) {
                    View view = findViewById(id);
                    if (!(view instanceof SeekBar)) {
                        return;
                    }
                    ((SeekBar) view).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                            if (fromUser && !binding) {
                                state.set(expression, String.valueOf(progress));
                                refresh();
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                    });
                }
            }
            """);
        // The setters skip a missing id or a view of the wrong type. setText writes only when the
        // shown text differs, and the progress watcher reacts only to user moves, so refresh calls
        // from code do not feed back into state.
        return out.toString();
    }

    /**
     * The app's hook into the host; BuildCommand rewrites it on every build, so apps extend it by
     * editing the overlay copy under src/main/melsaren/android.
     */
    public static String nativeHostDelegateSource(String packageName) {
        // All hooks are no-ops and onAction returns false, so unless the overlay copy changes it,
        // every action in perform falls through to MelsarenNativePlugins. onCreate runs before the
        // first show, and onRouteChanged runs after each show has refreshed the new layout.
        return "package " + packageName + ";\n\n" + """
            import android.view.View;

            /**
             * App hook for the native Melsaren host: lifecycle, actions and fallback placeholders.
             */
            public class MelsarenNativeHostDelegate {
                public void onCreate(MelsarenNativeContext context) {
                }

                /**
                 * Return true when the action was handled; otherwise the built-in plugins get it.
                 */
                public boolean onAction(MelsarenNativeContext context, String action) {
                    return false;
                }

                public void onRouteChanged(MelsarenNativeContext context, String route) {
                }

                /**
                 * Called for each component without a native view; the placeholder can be filled
                 * with an app-owned view.
                 */
                public void onFallbackIsland(MelsarenNativeContext context, String viewId, String sourceTag, View placeholder) {
                }
            }
            """;
    }

    /**
     * The keys are the expression strings themselves, not evaluated results: refresh reads "count"
     * verbatim, and watchers and plugins write back under the same keys. set stores null as "", so
     * value never returns null. truthy compares exact strings, so "0" is false but "0.0" and
     * "False" are true.
     */
    public static String nativeStateDelegateSource(String packageName) {
        return "package " + packageName + ";\n\n" + """
            import java.util.HashMap;
            import java.util.Map;

            /**
             * State values keyed by template expression, as text. Unknown expressions read as "".
             */
            public class MelsarenNativeStateDelegate {
                private final Map<String, String> values = new HashMap<>();

                public String value(String expression) {
                    String value = values.get(expression);
                    return value == null ? "" : value;
                }

                public void set(String expression, String value) {
                    values.put(expression, value == null ? "" : value);
                }

                /**
                 * "", "false", "0" and "null" are false; any other value is true.
                 */
                public boolean truthy(String expression) {
                    String value = value(expression);
                    return !value.isEmpty() && !"false".equals(value) && !"0".equals(value) && !"null".equals(value);
                }
            }
            """;
    }

    /**
     * The Activity passes itself as both the Activity and the Host, so navigate and refresh here
     * run the Activity's own methods; delegates and plugins reach routing and redrawing without
     * knowing the generated class name.
     */
    public static String nativeContextSource(String packageName) {
        return "package " + packageName + ";\n\n" + """
            import android.app.Activity;

            /**
             * What delegates and plugins may use: the activity, the state, the plugins, navigation
             * and a refresh of the bound views.
             */
            public final class MelsarenNativeContext {
                public interface Host {
                    void navigate(String route);

                    void refresh();
                }

                private final Activity activity;
                private final Host host;
                private final MelsarenNativeStateDelegate state;
                private final MelsarenNativePlugins plugins;

                public MelsarenNativeContext(Activity activity, Host host, MelsarenNativeStateDelegate state, MelsarenNativePlugins plugins) {
                    this.activity = activity;
                    this.host = host;
                    this.state = state;
                    this.plugins = plugins;
                }

                public Activity activity() {
                    return activity;
                }

                public MelsarenNativeStateDelegate state() {
                    return state;
                }

                public MelsarenNativePlugins plugins() {
                    return plugins;
                }

                public void navigate(String route) {
                    host.navigate(route);
                }

                public void refresh() {
                    host.refresh();
                }
            }
            """;
    }

    /**
     * Adapters for the action families whose permissions the build adds to the manifest: vibrate
     * and haptics, network, geolocation and camera (camera., qr., barcode., scanner.). Biometric
     * actions are left to the host delegate.
     */
    public static String nativePluginsSource(String packageName) {
        // handle lowercases the action with Locale.ROOT before matching, so "Camera.Open" takes
        // the camera branch. Each known family returns true even when nothing happens (no
        // vibrator, a missing permission or no camera app), so perform logs "No native handler"
        // only for other actions. The network branch writes "network.online" as "true" or "false".
        // The location branch writes its three keys only when a last known location exists, trying
        // GPS first, then the network provider.
        return "package " + packageName + ";\n\n" + """
            import android.Manifest;
            import android.app.Activity;
            import android.content.Context;
            import android.content.Intent;
            import android.content.pm.PackageManager;
            import android.location.Location;
            import android.location.LocationManager;
            import android.net.ConnectivityManager;
            import android.net.NetworkInfo;
            import android.os.Build;
            import android.os.Vibrator;
            import android.provider.MediaStore;
            import java.util.Locale;

            /**
             * Built-in native adapters. handle returns false for actions it does not know.
             */
            public class MelsarenNativePlugins {
                public static final int PERMISSION_REQUEST = 4100;
                public static final int CAMERA_REQUEST = 4101;

                public boolean handle(MelsarenNativeContext context, String action) {
                    String name = action.toLowerCase(Locale.ROOT);
                    Activity activity = context.activity();
                    if (name.equals("vibrate") || name.equals("app.vibrate") || name.startsWith("vibrate.")
                            || name.startsWith("vibration.") || name.startsWith("haptics.")) {
                        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            vibrator.vibrate(40);
                        }
                        return true;
                    }
                    if (name.startsWith("network.")) {
                        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
                        context.state().set("network.online", String.valueOf(info != null && info.isConnected()));
                        return true;
                    }
                    if (name.startsWith("geolocation.") || name.startsWith("location.current") || name.startsWith("location.watch")) {
                        if (granted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Location location = lastLocation(activity);
                            if (location != null) {
                                context.state().set("geolocation.latitude", String.valueOf(location.getLatitude()));
                                context.state().set("geolocation.longitude", String.valueOf(location.getLongitude()));
                                context.state().set("geolocation.accuracy", String.valueOf(location.getAccuracy()));
                            }
                        }
                        return true;
                    }
                    if (name.startsWith("camera.") || name.startsWith("qr.") || name.startsWith("barcode.") || name.startsWith("scanner.")) {
                        if (granted(activity, Manifest.permission.CAMERA)) {
                            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (capture.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivityForResult(capture, CAMERA_REQUEST);
                            }
                        }
                        return true;
                    }
                    return false;
                }

                private static Location lastLocation(Activity activity) {
                    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    if (manager == null) {
                        return null;
                    }
                    try {
                        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (SecurityException | IllegalArgumentException e) {
                        return null;
                    }
                }

                /**
                 * Asks for a missing runtime permission; the action runs again once the user
                 * repeats it.
                 */
                private static boolean granted(Activity activity, String permission) {
                    if (Build.VERSION.SDK_INT < 23
                            || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                        return true;
                    }
                    activity.requestPermissions(new String[] {permission}, PERMISSION_REQUEST);
                    return false;
                }
            }
            """;
    }

    /**
     * Routes with screens, in screen order, then any other routes that carry bindings or islands.
     */
    private static List<String> routes(Options options) {
        // Screen routes come first, so the if-blocks in attach and refresh follow screen order.
        // Binding routes are normalized like the byRoute keys, while island routes are added as
        // given.
        List<String> routes = new ArrayList<>();
        for (AndroidNativeScreen screen : options.screens()) {
            add(routes, screen.route());
        }
        for (AndroidNativeBinding binding : options.bindings()) {
            add(routes, route(binding.route()));
        }
        for (MelsarenNativeFallbackIsland island : options.componentIslands()) {
            add(routes, island.route());
        }
        return routes;
    }

    /**
     * Keeps each route once, at its first position, so no route gets two if-blocks.
     */
    private static void add(List<String> routes, String route) {
        if (!routes.contains(route)) {
            routes.add(route);
        }
    }

    /**
     * A route with no emitted calls gets no if-block at all; when no route has calls, attach's
     * generated body is empty.
     */
    private static void appendCase(StringBuilder out, String route, StringBuilder body) {
        if (body.isEmpty()) {
            return;
        }
        out.append("        if (").append(quote(route)).append(".equals(route)) {\n")
            .append(body)
            .append("        }\n");
    }

    /**
     * Normalizes a route the way screens do ("#/about?x=1" gives "/about"), so bindings, islands
     * and route actions match the screen routes.
     */
    private static String route(String value) {
        // Only route() of the constructed screen is read; the layout name argument does not reach
        // the result.
        return new AndroidNativeScreen(value, "melsaren_native_screen").route();
    }

    /**
     * Backslashes are escaped before quotes and newlines, because in the other order the backslash
     * added before a quote would itself be doubled. For example, a"b\c becomes "a\"b\\c".
     */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
