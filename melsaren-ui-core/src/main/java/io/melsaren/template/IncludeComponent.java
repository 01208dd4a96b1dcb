package io.melsaren.template;

import io.melsaren.template.sfc.SfcDocument;
import io.melsaren.template.sfc.SfcParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Built-in {@code <j-include src="...">} component: loads and renders an external
 * template (from the resource path resolved through {@link TemplateAliases}) into
 * the place where it appears.
 *
 * <p>Usage:
 * <pre>
 *   &lt;j-include src="components/card"/&gt;
 * </pre>
 *
 * <p>The {@code src} path may:
 * <ul>
 *   <li>point to an {@code .html} file in the classpath resources,</li>
 *   <li>use alias prefixes ({@code components/...}, {@code layouts/...}),</li>
 *   <li>include the {@code .jvl} extension (the component will parse it as SFC).</li>
 * </ul>
 */
public final class IncludeComponent {

    private final TemplateAliases aliases;
    private final TemplateRenderer renderer;
    private final ClassLoader loader;

    public IncludeComponent(TemplateRenderer renderer, TemplateAliases aliases) {
        // Uses the context class loader of the thread that builds the component.
        this(renderer, aliases, Thread.currentThread().getContextClassLoader());
    }

    public IncludeComponent(TemplateRenderer renderer, TemplateAliases aliases, ClassLoader loader) {
        this.renderer = renderer;
        // A null alias set falls back to the defaults, and a null loader falls back to this
        // class's loader.
        this.aliases = aliases == null ? TemplateAliases.defaults() : aliases;
        this.loader = loader != null ? loader : IncludeComponent.class.getClassLoader();
    }

    /** Registers the {@code j-include} component in the given component registry. */
    public void registerOn(ComponentRegistry components) {
        components.register("j-include", (props, slots) -> {
            Object src = props.get("src");
            // A missing src renders nothing.
            if (src == null) return ""; // skip malformed
            String resource = aliases.resolve(String.valueOf(src));
            String body = readResource(resource);
            if (body == null) {
                // A resource that cannot be found or read renders an HTML comment naming the
                // resolved path, and no exception is thrown.
                return "<!-- j-include: not found: " + resource + " -->";
            }
            String template = body;
            // Only ".jvl" files go through SfcParser, and only their template part is rendered.
            if (resource.endsWith(".jvl")) {
                SfcDocument doc = SfcParser.parse(body);
                template = doc.template();
            }
            // The props and slots bag is the scope root. Each prop except src is also bound under
            // its own name, so the template can use it directly.
            Scope scope = new Scope(new PropsBag(props, slots));
            for (Map.Entry<String, Object> e : props.entrySet()) {
                if ("src".equals(e.getKey())) continue;
                scope.bind(e.getKey(), e.getValue());
            }
            return renderer.render(TemplateParser.parse(template), scope);
        });
    }

    private String readResource(String path) {
        // ClassLoader resource names take no leading slash, so "/a/b.html" and "a/b.html" both
        // load "a/b.html".
        String full = path.startsWith("/") ? path : "/" + path;
        try (InputStream in = loader.getResourceAsStream(full.substring(1))) {
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure is treated the same as a missing resource.
            return null;
        }
    }

    /** Props and slots of an include, used as the root of the rendering scope. */
    public static final class PropsBag {
        public final Map<String, Object> props;
        public final Map<String, String> slots;
        PropsBag(Map<String, Object> props, Map<String, String> slots) {
            this.props = props; this.slots = slots;
        }
        public Object prop(String name) { return props.get(name); }
        /**
         * A missing slot yields "" rather than null.
         */
        public String slot(String name) { return slots.getOrDefault(name, ""); }
        public String defaultSlot() { return slots.getOrDefault("default", ""); }
    }
}
