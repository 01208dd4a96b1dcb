/*
 * Generates placeholder SVG screenshots for a project, plus a JSON manifest that lists them. run
 * checks the project root and the action, then generate loads the app name from MelsarenConfig. It
 * picks routes from --routes or from the routes JSON that DevCommand builds out of src/main/java,
 * picks viewport sizes, and writes one SVG per route and size, named size-slug.svg. Each SVG's
 * colour comes from a hash of app name, route and size, so reruns with the same inputs produce the
 * same image. Existing files are refused unless --force is given.
 */
package io.melsaren.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScreenshotsCommand {
    private ScreenshotsCommand() {}

    static void run(Path root, Args args) {
        // Runs before the help check, so the root must resolve even when only help is requested.
        root = FileSupport.requireProjectRoot(root);
        List<String> positional = args.positionalFrom(1);
        if (args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        // No positional action means generate, and gen is accepted as a short alias.
        String action = positional.isEmpty() ? "generate" : NameStyle.kebab(positional.get(0));
        if (!"generate".equals(action) && !"gen".equals(action)) {
            throw new CliException("Unknown screenshots action '" + positional.get(0) + "'. Run: melsaren screenshots --help");
        }
        generate(root, args);
    }

    private static void generate(Path root, Args args) {
        MelsarenConfig config = MelsarenConfig.load(root);
        // Relative --output-dir values resolve against the project root; an absolute value
        // replaces it, as Path.resolve does.
        Path outputDir = root.resolve(args.option("--output-dir", "src/main/melsaren/package/meta/screenshots"))
                .toAbsolutePath()
                .normalize();
        List<String> routes = routes(root, args.option("--routes", ""));
        List<Viewport> viewports = viewports(args.option("--sizes", "phone,tablet,desktop"));
        boolean force = args.has("--force");

        List<Path> written = new ArrayList<>();
        int index = 0;
        // Routes form the outer loop and sizes the inner one. Routes / and /settings with the
        // default sizes give phone-home, tablet-home and desktop-home, then phone-settings,
        // tablet-settings and desktop-settings.
        for (String route : routes) {
            for (Viewport viewport : viewports) {
                String fileName = viewport.name() + "-" + routeSlug(route) + ".svg";
                Path output = outputDir.resolve(fileName);
                // Checked per file just before writing, so files written earlier in the loop stay
                // on disk if a later one throws.
                if (Files.exists(output) && !force) {
                    throw new CliException("Screenshot already exists: " + output + " (use --force to replace it)");
                }
                FileSupport.write(output, screenshotSvg(config.appName, route, viewport, index++));
                written.add(output);
                System.out.println("Wrote screenshot " + root.relativize(output));
            }
        }

        Path manifest = outputDir.resolve("screenshots.json");
        if (Files.exists(manifest) && !force) {
            throw new CliException("Screenshot manifest already exists: " + manifest + " (use --force to replace it)");
        }
        // The manifest lists only the paths written in this run, in write order.
        FileSupport.write(manifest, screenshotsManifest(root, outputDir, written));
        System.out.println("Wrote screenshot manifest " + root.relativize(manifest));
    }

    private static List<String> routes(Path root, String requested) {
        if (requested != null && !requested.isBlank()) {
            // Explicit routes are normalised in the given order, without reading the project's
            // route table.
            return splitValues(requested).stream().map(ScreenshotsCommand::normalizeRoute).toList();
        }
        String routesJson = DevCommand.buildRoutesJson(root.resolve("src/main/java"));
        List<String> routes = new ArrayList<>();
        // Captures the string value of each "path" key and allows backslash escapes inside that
        // value.
        Matcher matcher = Pattern
                .compile("\"path\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
                .matcher(routesJson);
        while (matcher.find()) {
            routes.add(normalizeRoute(unescapeJson(matcher.group(1))));
        }
        // A project with no discoverable routes still gets one set of screenshots, for /.
        if (routes.isEmpty()) {
            routes.add("/");
        }
        // Duplicates are removed after normalisation, so settings and /settings collapse into one
        // entry at the first one's position.
        return routes.stream().distinct().toList();
    }

    private static List<Viewport> viewports(String requested) {
        List<Viewport> viewports = new ArrayList<>();
        for (String value : splitValues(requested)) {
            // Matching is case-insensitive, using Locale.ROOT so lowercasing does not depend on
            // the default locale. phone and mobile are aliases, as are desktop and web.
            Viewport viewport = switch (value.toLowerCase(Locale.ROOT)) {
                case "phone", "mobile" -> new Viewport("phone", 390, 844);
                case "tablet" -> new Viewport("tablet", 820, 1180);
                case "desktop", "web" -> new Viewport("desktop", 1440, 900);
                default -> throw new CliException("Unknown screenshot size: " + value);
            };
            viewports.add(viewport);
        }
        // An input with no non-blank values, such as ' , ', falls back to a single phone viewport.
        return viewports.isEmpty() ? List.of(new Viewport("phone", 390, 844)) : List.copyOf(viewports);
    }

    private static List<String> splitValues(String raw) {
        List<String> values = new ArrayList<>();
        // Null counts as empty and blank parts are dropped, so ' phone,,tablet ' yields phone and
        // tablet.
        for (String part : (raw == null ? "" : raw).split(",")) {
            String value = part.trim();
            if (!value.isBlank()) {
                values.add(value);
            }
        }
        return values;
    }

    private static String normalizeRoute(String route) {
        String normalized = route == null ? "" : route.trim();
        // Blank routes become /, and a missing leading slash is added, so settings becomes
        // /settings.
        if (normalized.isBlank()) {
            return "/";
        }
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }

    private static String routeSlug(String route) {
        // Example: /notes/:id is lowercased and each run of other characters becomes one dash,
        // giving -notes-id. Stripping the edge dashes then gives notes-id.
        String slug = route == null || route.equals("/")
                ? "home"
                : route.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("(^-|-$)", "");
        // A route made only of separators, such as /-/, strips to an empty slug and is named home,
        // like /.
        return slug.isBlank() ? "home" : slug;
    }

    private static String screenshotSvg(String appName, String route, Viewport viewport, int index) {
        int width = viewport.width();
        int height = viewport.height();
        // Layout scales with the viewport but has floors. Phone 390x844 gives margin 28, top 76
        // and card 84, while desktop 1440x900 gives margin 65, top 81 and card 90.
        int margin = Math.max(28, width / 22);
        int top = Math.max(76, height / 11);
        int card = Math.max(70, height / 10);
        // The hash is never negative, so the hue lies between 20 and 259.
        String hue = Integer.toString(FabricSeed.hash(appName + route + viewport.name()) % 240 + 20);
        // Both values appear in an attribute and in text nodes, so they are XML-escaped once here.
        String title = escapeXml(appName);
        String subtitle = escapeXml(route);
        // In the template, %% produces the literal percent signs in the hsl() values. The
        // arguments below fill the %d and %s slots strictly in order, so a new slot needs a new
        // argument at the matching position.
        return """
                <svg xmlns="http://www.w3.org/2000/svg" width="%d" height="%d" viewBox="0 0 %d %d" role="img" aria-label="%s %s screenshot">
                  <rect width="%d" height="%d" fill="hsl(%s 28%% 9%%)"/>
                  <rect x="%d" y="%d" width="%d" height="%d" rx="20" fill="hsl(%s 72%% 48%%)" opacity="0.18"/>
                  <rect x="%d" y="%d" width="%d" height="%d" rx="18" fill="hsl(%s 36%% 14%%)" stroke="hsl(%s 58%% 58%%)" stroke-opacity="0.42"/>
                  <circle cx="%d" cy="%d" r="8" fill="hsl(%s 82%% 62%%)"/>
                  <text x="%d" y="%d" fill="#f8fafc" font-family="Inter, Arial, sans-serif" font-size="%d" font-weight="700">%s</text>
                  <text x="%d" y="%d" fill="#a7f3d0" font-family="Inter, Arial, sans-serif" font-size="%d">%s</text>
                  <rect x="%d" y="%d" width="%d" height="%d" rx="14" fill="#f8fafc" opacity="0.92"/>
                  <rect x="%d" y="%d" width="%d" height="14" rx="7" fill="hsl(%s 62%% 48%%)" opacity="0.72"/>
                  <rect x="%d" y="%d" width="%d" height="12" rx="6" fill="#0f172a" opacity="0.18"/>
                  <rect x="%d" y="%d" width="%d" height="%d" rx="16" fill="hsl(%s 42%% 28%%)" opacity="0.86"/>
                  <rect x="%d" y="%d" width="%d" height="%d" rx="16" fill="hsl(%s 32%% 22%%)" opacity="0.86"/>
                  <text x="%d" y="%d" fill="#dbeafe" font-family="Inter, Arial, sans-serif" font-size="%d">Generated by Melsaren SDK</text>
                </svg>
                """.formatted(
                width,
                height,
                width,
                height,
                title,
                subtitle,
                width,
                height,
                hue,
                margin,
                top,
                width - margin * 2,
                card * 2,
                hue,
                margin,
                top + card,
                width - margin * 2,
                height - top - card - margin,
                hue,
                hue,
                margin + 28,
                top + 34,
                hue,
                margin + 48,
                top + 40,
                Math.max(24, width / 24),
                title,
                margin + 48,
                top + 72,
                Math.max(14, width / 44),
                subtitle,
                margin + 24,
                top + card + 30,
                width - margin * 2 - 48,
                Math.max(86, height / 8),
                margin + 48,
                top + card + 58,
                width - margin * 2 - 96,
                hue,
                margin + 48,
                top + card + 88,
                width - margin * 2 - 150,
                margin + 24,
                top + card + 142,
                (width - margin * 2 - 60) / 2,
                Math.max(120, height / 5),
                hue,
                margin + 36 + (width - margin * 2 - 60) / 2,
                top + card + 142,
                (width - margin * 2 - 60) / 2,
                Math.max(120, height / 5),
                hue,
                margin + 24,
                height - margin - 24,
                Math.max(14, width / 58));
    }

    private static String screenshotsManifest(Path root, Path outputDir, List<Path> screenshots) {
        StringBuilder json = new StringBuilder("{\"screenshots\":[");
        for (int i = 0; i < screenshots.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            Path screenshot = screenshots.get(i);
            // Paths are made relative to the project root, with backslashes turned into forward
            // slashes, so the manifest reads the same on every OS.
            json.append('"').append(escapeJson(root.relativize(screenshot).toString().replace('\\', '/'))).append('"');
        }
        return json.append("]}").toString();
    }

    private static String unescapeJson(String value) {
        // Reverses only the escapes for quote, backslash and newline; any other JSON escape is
        // left as written.
        return value.replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", "\n");
    }

    private static String escapeJson(String value) {
        // Backslashes are doubled first, so the backslashes added in front of quotes are not
        // doubled again.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String escapeXml(String value) {
        return (value == null ? "" : value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren screenshots generate [--routes /,/settings] [--sizes phone,tablet,desktop] [--output-dir <dir>] [--force]

                Generates package-ready SVG screenshots under src/main/melsaren/package/meta/screenshots.
                """);
    }

    private record Viewport(String name, int width, int height) {}

    /** 32-bit FNV-1a hash, masked to a non-negative int. */
    private static final class FabricSeed {
        static int hash(String value) {
            int hash = 0x811C9DC5;
            String safe = value == null ? "" : value;
            for (int i = 0; i < safe.length(); i++) {
                hash ^= safe.charAt(i);
                hash *= 0x01000193;
            }
            // The int arithmetic in the loop wraps on overflow. Clearing the sign bit here lets
            // callers take % without getting a negative result.
            return hash & 0x7fffffff;
        }
    }
}
