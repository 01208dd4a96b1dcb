/*
 * Exercises MelsarenNativeExporter on a shared template page. It checks Android layout XML, the
 * bindings and actions collected from it, and the declarative screens of the other platforms. It
 * also covers fallback islands and the checks on their policies, and the generated Android host
 * sources. Generated Java is passed to the system compiler's parser so that malformed output fails
 * the test.
 */
package io.melsaren.nativeui;

import io.melsaren.plugins.webview.AndroidWebViewHost;
import org.junit.jupiter.api.Test;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.net.URI;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeRenderersTest {
    /**
     * The trailing code block holds markup-like text (List<String>) outside the template; the
     * expected bindings and actions below include nothing from it.
     */
    private static final String PAGE = """
        <template>
          <j-page>
            <h1>Hi {{ name }}</h1>
            <b data-jv-text="count">0</b>
            <j-input data-jv-model="name" placeholder="Name"></j-input>
            <j-button @click="save()">Save</j-button>
            <a href="#/about">About</a>
          </j-page>
        </template>
        <code lang="java">List<String> names;</code>
        """;

    @Test
    void androidLayoutMapsTagsBindingsAndActions() {
        // The route passed here is stamped on every Android binding, as the loop below asserts.
        NativeRenderResult result = new MelsarenNativeExporter().renderAndroidLayout(PAGE, "/home");
        String xml = result.xml();
        assertTrue(xml.startsWith("<?xml") && xml.contains("<ScrollView\n    xmlns:android="));
        assertTrue(xml.contains("android:hint=\"Name\""));
        // The handler names come from the action: "save()" gives onSave and the href "#/about"
        // gives onAbout. The actions list keeps "save" without its parentheses and the href as
        // written.
        assertTrue(xml.contains("android:onClick=\"onSave\"") && xml.contains("android:onClick=\"onAbout\""));
        assertEquals(List.of("save", "#/about"), result.actions());
        // Bindings follow document order. The h1 interpolation keeps its whole text, data-jv-text
        // on b becomes an INTERPOLATION of "count", and data-jv-model on j-input becomes a
        // DIRECTIVE feeding android:text.
        assertEquals(List.of(
                "h1 INTERPOLATION android:text Hi {{ name }}",
                "b INTERPOLATION android:text count",
                "j-input DIRECTIVE android:text name"),
            result.androidBindings().stream()
                .map(b -> b.sourceTag() + " " + b.kind() + " " + b.androidTarget() + " " + b.expression()).toList());
        for (AndroidNativeBinding binding : result.androidBindings()) {
            assertEquals("/home", binding.route());
            // Each binding's viewId must be declared as an @+id in the layout, which ties the
            // binding to a real view.
            assertTrue(xml.contains("android:id=\"@+id/" + binding.viewId() + "\""), binding.viewId());
        }
    }

    @Test
    void declarativeScreensUseEachPlatformsControls() {
        // Map.of has no fixed iteration order, so each assertion message names the platform.
        Map<NativePlatform, List<String>> expected = Map.of(
            NativePlatform.IOS, List.of("Button(\"Save\") { onAction(\"save\") }", "TextField(\"Name\", text: state.binding(\"name\"))"),
            NativePlatform.DESKTOP, List.of("new Button(\"Save\")", "bindText(n", "text(state, \"Hi {{ name }}\")"),
            NativePlatform.UBUNTU_TOUCH, List.of("onClicked: screen.action(\"save\")", "TextField {"),
            NativePlatform.WINDOWS_MOBILE, List.of("<Button Tag=\"save\" Click=\"OnAction\">", "Text=\"{Binding [name], Mode=TwoWay}\""));
        expected.forEach((platform, snippets) -> {
            NativeRenderResult result = new MelsarenNativeExporter().render(platform, PAGE, "/home");
            assertEquals("MelsarenNativeScreen" + platform.defaultExtension(), result.artifactName());
            snippets.forEach(snippet -> assertTrue(result.content().contains(snippet), platform + ": " + snippet));
            // State bindings keep duplicates: "name" appears once for the interpolation and once
            // for the model, with "count" between them.
            assertEquals(List.of("name", "count", "name"),
                result.stateBindings().stream().map(NativeStateBinding::expression).toList(), platform.id());
        });
    }

    @Test
    void fallbackIslandsCarryAValidPolicy() {
        // j-flow has no native mapping and marquee is unknown, so two islands and two warnings are
        // expected. The click inside j-flow becomes a bridge action of the island rather than a
        // screen action.
        NativeRenderResult result = new MelsarenNativeExporter().renderAndroidLayout(
            "<div><j-flow permissions=\"android.permission.CAMERA\"><j-button @click=\"camera.capture\">Snap</j-button>"
                + "</j-flow><j-component></j-component><marquee>Hi</marquee></div>", "/scan");
        assertEquals(2, result.fallbackIslands().size());
        MelsarenNativeFallbackIsland flow = result.fallbackIslands().get(0);
        assertEquals("/scan", flow.route());
        assertEquals("j-flow", flow.sourceTag());
        // The island's content origin is built from its own view id.
        assertEquals("melsaren://fallback/component/" + flow.viewId(), flow.contentOrigin());
        assertEquals(List.of("camera.capture"), flow.policy().bridgeActions());
        assertEquals(List.of("android.permission.CAMERA"), flow.policy().permissions());
        assertTrue(result.xml().contains("@+id/" + flow.viewId()));
        assertEquals(List.of(), result.actions());
        assertEquals(2, result.warnings().size());
        assertTrue(result.warnings().get(0).startsWith("<j-flow> has no native view mapping"));
        assertTrue(result.warnings().get(1).startsWith("<marquee> is not a known tag"));

        MelsarenNativeFallbackPolicy open = MelsarenNativeFallbackPolicy.componentIsland("http://example.com", List.of("*"), List.of(" "));
        assertEquals(3, open.violations().size());
        // An island constructor given a policy with violations throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MelsarenNativeFallbackIsland("/", "island_one", "j-map", open));
        assertFalse(MelsarenNativeFallbackPolicy.androidRouteLevel().componentIslandFallback());
        assertTrue(MelsarenNativeFallbackPolicy.androidRouteLevel().valid());
    }

    @Test
    void hostSourcesWireScreensActionsAndBindings() {
        NativeRenderResult result = new MelsarenNativeExporter().renderAndroidLayout(PAGE, "/");
        String activity = AndroidNativeHost.nativeMainActivitySourceNoWebView(new AndroidNativeHost.Options(
            "com.acme.app", "NativeMainActivity",
            List.of(new AndroidNativeScreen("/", "melsaren_native_screen"), new AndroidNativeScreen("/about", "melsaren_native_about")),
            result.actions(), result.androidBindings(), List.of(), MelsarenNativeFallbackPolicy.androidRouteLevel(), List.of()));
        // Index 1 is the "count" binding of the b tag, by the binding order asserted in the first
        // test.
        String countId = result.androidBindings().get(1).viewId();
        for (String snippet : List.of("public final class NativeMainActivity extends Activity", "return R.layout.melsaren_native_about;",
            "public void onSave(View view) {\n        perform(\"save\");", "public void onAbout(View view) {\n        navigate(\"/about\");",
            "setText(R.id." + countId + ", text(\"count\"));", "watchText(R.id.")) {
            assertTrue(activity.contains(snippet), snippet);
        }
        String packaged = AndroidWebViewHost.mainActivitySource(new AndroidWebViewHost.Options("com.acme.app", "www/index.html", "MelsarenNativeBridge"));
        // A relative entry path is loaded from the APK assets with network loads blocked.
        assertTrue(packaged.contains("\"file:///android_asset/www/index.html\"") && packaged.contains("setBlockNetworkLoads(true)"));
        String dev = AndroidWebViewHost.mainActivitySource(new AndroidWebViewHost.Options("com.acme.app", "http://10.0.2.2:8080/", "MelsarenNativeBridge"));
        // An http URL is used as given, and network loads stay allowed.
        assertTrue(dev.contains("\"http://10.0.2.2:8080/\"") && dev.contains("setBlockNetworkLoads(false)"));

        assertParses(activity, AndroidNativeHost.nativeHostDelegateSource("com.acme.app"),
            AndroidNativeHost.nativeStateDelegateSource("com.acme.app"), AndroidNativeHost.nativeContextSource("com.acme.app"),
            AndroidNativeHost.nativePluginsSource("com.acme.app"), packaged,
            new MelsarenNativeExporter().render(NativePlatform.DESKTOP, PAGE).content());
    }

    /** The generated Java must at least be well-formed; the Android and JavaFX APIs are not here. */
    private static void assertParses(String... sources) {
        // Diagnostics are collected here rather than printed, so the errors can be compared below.
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        List<JavaFileObject> units = new java.util.ArrayList<>();
        for (int i = 0; i < sources.length; i++) {
            String source = sources[i];
            // Each source becomes an in-memory file named GeneratedN.java, where N is its index in
            // the argument list.
            units.add(new SimpleJavaFileObject(URI.create("string:///Generated" + i + ".java"), JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        try {
            ((com.sun.source.util.JavacTask) ToolProvider.getSystemJavaCompiler().getTask(null, null, diagnostics, null, null, units)).parse();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Only ERROR diagnostics count. Comparing them with an empty list makes a failure print
        // every error.
        assertEquals(List.of(), diagnostics.getDiagnostics().stream()
            .filter(d -> d.getKind() == Diagnostic.Kind.ERROR).map(Object::toString).toList());
    }
}
