/*
 * Runs the local development server for one mode of a project. run checks the project, config and
 * mode, compiles stale .jvl templates, then starts a loopback HTTP server and, when hot reload is
 * on, a watcher thread, and blocks until interrupted. serve handles each request by trying, in
 * order, the reload counter, page sources, the generated index.html, files from the Site's
 * document roots, the bundled runtime scripts and the history fallback. index.html is rebuilt on
 * every request, with boot data that buildRoutesJson gets by scanning the Java sources with
 * regular expressions. The watcher and the request threads share the Site's version counter: the
 * watcher bumps it after rescan sees a change, and the injected poller reloads the page when the
 * number it fetches moves.
 */
package io.melsaren.cli;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.melsaren.runtime.json.Json;
import io.melsaren.template.sfc.JvlCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The local development server. It serves one mode of the app, hands index.html the routes and
 * router data that melsaren-runtime.js reads from window.__MELSAREN_BOOT__, recompiles changed .jvl
 * files and makes open pages reload when a source file changes.
 */
final class DevCommand {
    /**
     * Used when --port is absent; the default still goes through port() like any typed value.
     */
    private static final int DEFAULT_PORT = 3000;
    /**
     * serve answers this path with the current version number, and RELOAD_SCRIPT has the same
     * constant formatted in, so both sides always agree.
     */
    private static final String RELOAD_PATH = "/__melsaren/reload";
    /**
     * serve resolves what follows this prefix under src/main/java, the same root that finish uses
     * for each page's "source" path.
     */
    private static final String SOURCE_PATH = "/__melsaren/source/";
    /**
     * indexHtml puts the boot scripts right after this comment when index.html contains it,
     * otherwise before </head>.
     */
    private static final String ENTRY_MARKER = "<!-- melsaren:entry-point -->";
    /** Native modes are served from the www folder their build writes. */
    private static final Set<String> NATIVE_MODES = Set.of("android", "ios", "desktop", "ubuntu-touch", "windows-mobile");
    /** Polls the reload counter once a second and reloads the page when it moves. */
    private static final String RELOAD_SCRIPT = """
            <script>(function () { var seen = null; setInterval(function () { fetch('%s').then(function (r) { return r.text(); }).then(function (v) { if (seen !== null && v !== seen) location.reload(); seen = v; }).catch(function () {}); }, 1000); })();</script>
            """.formatted(RELOAD_PATH);

    // A Java string literal; group content is the text between the quotes, escapes included.
    private static final String STRING = "\"((?:\\\\.|[^\"\\\\])*)\"";
    /**
     * Groups: 1 path, 2 class reference, 3 optional layout, 4 optional keepAlive flag; for example
     * .route("/about", AboutPage.class, "main", true) gives /about, AboutPage, main and true.
     */
    private static final Pattern ROUTE = Pattern.compile(
            "\\.route\\(\\s*" + STRING + "\\s*,\\s*([\\w.]+)\\.class(?:\\s*,\\s*" + STRING + ")?(?:\\s*,\\s*(true|false))?");
    /**
     * Groups: 1 module id, bare or wrapped in ModuleId.of(...), 2 path, 3 class reference, 4
     * optional layout.
     */
    private static final Pattern MODULE_ROUTE = Pattern.compile(
            "\\.moduleRoute\\(\\s*(?:ModuleId\\.of\\(\\s*)?" + STRING + "\\s*\\)?\\s*,\\s*" + STRING
                    + "\\s*,\\s*([\\w.]+)\\.class(?:\\s*,\\s*" + STRING + ")?");
    // The tail runs to the end of the statement or to the next builder, whichever comes first.
    private static final Pattern ROUTE_BUILDER = Pattern.compile(
            "ModuleRoute\\.builder\\(\\s*(?:RouteId\\.of\\(\\s*)?" + STRING + "\\s*\\)?\\s*,\\s*" + STRING
                    + "\\s*,\\s*([\\w.]+)\\.class\\s*\\)((?:(?!ModuleRoute\\.builder)[^;])*)");
    /**
     * Searched only within a builder's tail (group 4 of ROUTE_BUILDER), so the first .layout("x")
     * before the statement ends or the next builder starts sets that route's layout.
     */
    private static final Pattern LAYOUT_CALL = Pattern.compile("\\.layout\\(\\s*" + STRING);
    /**
     * Only the first match across all files, in sorted path order, becomes the not-found entry.
     */
    private static final Pattern NOT_FOUND = Pattern.compile("\\.notFound\\(\\s*([\\w.]+)\\.class");
    /**
     * The lazy [^;{]*? cannot cross a semicolon or an opening brace. An annotation that ends at a
     * field declaration therefore never attaches to a later class.
     */
    private static final Pattern KEEP_ALIVE_PAGE = Pattern.compile("@KeepAlive\\b[^;{]*?\\bclass\\s+(\\w+)");
    /**
     * Group 1 is the tag literal and group 2 the simple name of the annotated class.
     */
    private static final Pattern COMPONENT_TAG = Pattern.compile("@Component\\(\\s*" + STRING + "[^;{]*?\\bclass\\s+(\\w+)");
    /**
     * Takes the directory name after a modules/ segment of a path relative to the source root;
     * buildRoutesJson then turns underscores into hyphens, so modules/user_admin/ gives
     * user-admin.
     */
    private static final Pattern MODULE_DIR = Pattern.compile("(?:^|/)modules/([^/]+)/");
    /**
     * Removes block comments and whole-line // comments before any matching, so commented-out
     * routes are not registered; a // that follows code on the same line is kept.
     */
    private static final Pattern COMMENTS = Pattern.compile("/\\*[\\s\\S]*?\\*/|(?m)^[ \\t]*//[^\\n]*");

    private DevCommand() {
    }

    /**
     * The order matters: the mode must be enabled and valid before a Site is built. --check
     * returns before index.html is required or anything compiles. Stale .jvl files compile before
     * the server starts, so the first requests already get current HTML.
     */
    static void run(Path cwd, Args args) {
        if (args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        Path root = FileSupport.requireProjectRoot(cwd);
        MelsarenConfig config = MelsarenConfig.load(root);
        // The kebab form of the mode is what every later lookup, the Site and the
        // target/melsaren/<mode> output path use.
        String mode = NameStyle.kebab(args.option("--mode", "web"));
        int port = port(args.option("--port", String.valueOf(DEFAULT_PORT)));
        if (!config.isModeEnabled(mode)) {
            throw new CliException("Mode '" + mode + "' is not enabled. Run: melsaren mode add " + mode);
        }
        ModeScaffolder.validate(root, mode);
        // Both the watcher and the injected reload poller read site.hotReload, so --no-hot-reload
        // turns off both.
        Site site = new Site(root, config, mode, !args.has("--no-hot-reload"));
        if (args.has("--check")) {
            check(site, port);
            return;
        }
        // The index lives in the first document root, which for native modes is the build's www
        // folder; indexHint then suggests running the build.
        if (!Files.isRegularFile(site.index())) {
            throw new CliException("No index.html to serve at " + root.relativize(site.index()) + indexHint(mode));
        }
        compileStaleJvl(root);
        HttpServer server = start(site, port);
        // Stays null without hot reload, which is why the finally block checks it.
        Thread watcher = site.hotReload ? watch(site) : null;
        String url = "http://localhost:" + port + "/";
        System.out.println("Melsaren dev server (" + mode + " mode) running at " + url);
        System.out.println("Serving " + String.join(", ", site.docRoots.stream().map(p -> root.relativize(p).toString()).toList())
                + (site.hotReload ? " with hot reload" : ""));
        if (!args.has("--no-open")) {
            openBrowser(url);
        }
        System.out.println("Press Ctrl+C to stop.");
        try {
            // Blocks until the thread is interrupted or the process ends.
            new CountDownLatch(1).await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // The watcher is a daemon thread, but it is still interrupted here so it stops before
            // the server does.
            if (watcher != null) {
                watcher.interrupt();
            }
            // A delay of 0 stops the server at once without waiting for exchanges still open.
            server.stop(0);
            System.out.println("Dev server stopped.");
        }
    }

    /**
     * Collects the routes registered in the Java sources: app.route(...) and app.notFound(...) in
     * boot files, moduleRoute(...) calls and ModuleRoute.builder(...) in module route lists, in
     * file order. The JSON is compact and every route object starts with "path" then "page";
     * BuildCommand reads those two pairs with a regex. The not-found page comes last and has no
     * "path", so nothing reads it as a route to screenshot or export. "template" is the page's
     * template next to its class in the resources: the .jvl source when there is one, else .html;
     * "source" is the page class under the source root, which the dev server serves for its state.
     * A page is the class the routing file imports or holds in its own package, else the one of
     * that simple name. Routes of a module that melsaren.config.json disables are left out. Each
     * class with @Component("tag") follows, with "component" instead of "path", so the runtime
     * renders that tag from its template.
     */
    static String buildRoutesJson(Path javaSourceRoot) {
        // A missing source root yields an empty list rather than an error, so indexHtml and check
        // still work.
        if (!Files.isDirectory(javaSourceRoot)) {
            return "[]";
        }
        // Maps each class's simple name and its dotted qualified name to its directory relative to
        // the source root, with a trailing slash. For example, com/app/HomePage.java maps both
        // HomePage and com.app.HomePage to com/app/. For simple names, putIfAbsent keeps the first
        // file in sorted order.
        Map<String, String> classDirs = new HashMap<>();
        // Comment-stripped text keyed by relative path; the sorted walk fixes the insertion order
        // and with it the order of routes in the JSON.
        Map<String, String> sources = new LinkedHashMap<>();
        Set<String> keepAlivePages = new HashSet<>();
        // Tag to package-qualified class; a later file with the same tag replaces the class but
        // keeps the entry's first position.
        Map<String, String> components = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(javaSourceRoot)) {
            // Sorting makes the output independent of the order in which the file system lists
            // entries.
            for (Path file : walk.filter(p -> p.toString().endsWith(".java")).sorted().toList()) {
                // Backslashes become slashes so that keys, directories and derived package names
                // use one separator on every platform.
                String rel = javaSourceRoot.relativize(file).toString().replace('\\', '/');
                String name = file.getFileName().toString();
                String dir = rel.contains("/") ? rel.substring(0, rel.lastIndexOf('/') + 1) : "";
                // Cutting 5 characters removes ".java".
                classDirs.putIfAbsent(name.substring(0, name.length() - 5), dir);
                classDirs.put(dir.replace('/', '.') + name.substring(0, name.length() - 5), dir);
                String source = COMMENTS.matcher(FileSupport.read(file)).replaceAll("");
                sources.put(rel, source);
                Matcher keepAlive = KEEP_ALIVE_PAGE.matcher(source);
                while (keepAlive.find()) {
                    keepAlivePages.add(keepAlive.group(1));
                }
                Matcher component = COMPONENT_TAG.matcher(source);
                while (component.find()) {
                    // translateEscapes turns the literal's escapes into characters, so a written
                    // \" becomes ". The class is qualified from its directory, not from imports.
                    components.put(component.group(1).translateEscapes(), dir.replace('/', '.') + component.group(2));
                }
            }
        } catch (IOException e) {
            throw new CliException("Could not read " + javaSourceRoot + ": " + e.getMessage());
        }

        // src/main/java becomes src/main/resources, where templates are looked up.
        Path resources = javaSourceRoot.resolveSibling("resources");
        // Three parents above src/main/java is the project root, where melsaren.config.json is
        // expected; for example, /p/src/main/java gives /p.
        Path configRoot = javaSourceRoot.toAbsolutePath().getParent().getParent().getParent();
        Set<String> disabled = new HashSet<>();
        // Without a config file, no module counts as disabled.
        if (Files.isRegularFile(configRoot.resolve(MelsarenConfig.FILE_NAME))) {
            MelsarenConfig.load(configRoot).modules.values().stream().filter(m -> !m.enabled()).forEach(m -> disabled.add(m.name()));
        }
        List<Object> routes = new ArrayList<>();
        Map<String, Object> notFound = null;
        for (Map.Entry<String, String> entry : sources.entrySet()) {
            String source = entry.getValue();
            Matcher dir = MODULE_DIR.matcher(entry.getKey());
            // Files outside any modules/ directory get the empty module "".
            String fileModule = dir.find() ? dir.group(1).replace('_', '-') : "";
            // The package comes from the directory, not the package statement; for example,
            // com/app/Routes.java gives "com.app.".
            String filePackage = entry.getKey().substring(0, entry.getKey().lastIndexOf('/') + 1).replace('/', '.');
            // Keyed by position, so routes of one file keep their written order across the forms.
            TreeMap<Integer, Map<String, Object>> found = new TreeMap<>();
            Matcher m = ROUTE.matcher(source);
            while (m.find()) {
                // Plain app.route calls carry module "", and only these take keepAlive from the
                // call itself; the other forms start false and may be set by @KeepAlive in finish.
                found.put(m.start(), route(m.group(1), qualify(m.group(2), source, filePackage), m.group(3), "", "true".equals(m.group(4))));
            }
            m = MODULE_ROUTE.matcher(source);
            while (m.find()) {
                // The module id is used as written; unlike fileModule, it gets no
                // underscore-to-hyphen change.
                found.put(m.start(), route(m.group(2), qualify(m.group(3), source, filePackage), m.group(4), m.group(1).translateEscapes(), false));
            }
            m = ROUTE_BUILDER.matcher(source);
            while (m.find()) {
                Matcher layout = LAYOUT_CALL.matcher(m.group(4));
                // A builder's route takes its module from the file's directory; group 1, the
                // RouteId, is not used, and a tail with no .layout call leaves the layout empty.
                found.put(m.start(), route(m.group(2), qualify(m.group(3), source, filePackage), layout.find() ? layout.group(1) : null, fileModule, false));
            }
            for (Map<String, Object> route : found.values()) {
                // Routes whose module name is among the disabled ones are dropped before finish,
                // so they get no template or source.
                if (!disabled.contains(route.get("module"))) {
                    finish(route, keepAlivePages, classDirs, resources);
                    routes.add(route);
                }
            }
            m = NOT_FOUND.matcher(source);
            // Only the first file in sorted order that declares notFound counts; later
            // declarations are ignored.
            if (notFound == null && m.find()) {
                notFound = new LinkedHashMap<>();
                notFound.put("notFound", true);
                notFound.put("page", qualify(m.group(1), source, filePackage));
                notFound.put("layout", "");
                notFound.put("module", fileModule);
                finish(notFound, keepAlivePages, classDirs, resources);
            }
        }
        // Added after every route, so it is always the last route-like entry, before the
        // components.
        if (notFound != null) {
            routes.add(notFound);
        }
        for (Map.Entry<String, String> component : components.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("component", component.getKey());
            entry.put("page", component.getValue());
            // An empty keep-alive set means component entries never get "keepAlive", and they
            // carry no "layout" or "module" either.
            finish(entry, Set.of(), classDirs, resources);
            routes.add(entry);
        }
        return Json.write(routes);
    }

    /** The router block's "keepAlive" array as compact JSON, or "[]". */
    static String extractKeepAliveJson(String routerBlock) {
        // An empty string from Json.arrayField becomes "[]", so Json.parse in indexHtml always
        // gets an array.
        String keepAlive = Json.arrayField(routerBlock, "keepAlive");
        return keepAlive.isEmpty() ? "[]" : keepAlive;
    }

    /** The router block's "keepAliveMax", or -1 (no limit, as in @KeepAlive) when it is absent. */
    static int extractKeepAliveMax(String routerBlock) {
        return Json.integer(routerBlock, "keepAliveMax", -1);
    }

    private static Map<String, Object> route(String path, String pageRef, String layout, String module, boolean keepAlive) {
        // The path's escapes are translated and it is trimmed, then given a leading slash when it
        // lacks one: " about " becomes "/about".
        String normalized = path.translateEscapes().trim();
        // Insertion order puts "path" then "page" first, the pair that check and BuildCommand read
        // with a regex over the compact JSON.
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("path", normalized.startsWith("/") ? normalized : "/" + normalized);
        route.put("page", pageRef);
        route.put("layout", layout == null ? "" : layout.translateEscapes());
        route.put("module", module);
        route.put("keepAlive", keepAlive);
        return route;
    }

    /** Replaces the qualified "page" with its simple name and adds the template and source. */
    private static void finish(Map<String, Object> route, Set<String> keepAlivePages, Map<String, String> classDirs, Path resources) {
        // The page arrives package-qualified from qualify and leaves as its simple name.
        String qualified = (String) route.get("page");
        String page = simpleName(qualified);
        route.put("page", page);
        // @KeepAlive can only switch keepAlive on; it never clears a true from app.route(...,
        // true).
        if (keepAlivePages.contains(page)) {
            route.put("keepAlive", true);
        }
        // Looks up the qualified name first, then falls back to the first class with that simple
        // name. When neither is known, the template is sought at the resources root and no
        // "source" is written.
        String dir = classDirs.getOrDefault(qualified, classDirs.get(page));
        String base = (dir == null ? "" : dir) + page;
        // The .jvl source wins over .html when it exists under src/main/resources, for example
        // com/app/HomePage.jvl.
        route.put("template", Files.isRegularFile(resources.resolve(base + ".jvl")) ? base + ".jvl" : base + ".html");
        if (dir != null) {
            route.put("source", base + ".java");
        }
    }

    /** A class reference as written when qualified, else through the file's imports, else in its package. */
    private static String qualify(String reference, String source, String filePackage) {
        // A reference with a dot, such as pages.Home, is returned as written.
        if (reference.contains(".")) {
            return reference;
        }
        // Matches a single-class import ending in the reference; for example, import
        // com.app.pages.HomePage; qualifies HomePage. Wildcard imports do not match, so such a
        // class falls back to the file's package.
        Matcher imported = Pattern.compile("\\bimport\\s+([\\w.]+\\." + reference + ")\\s*;").matcher(source);
        return imported.find() ? imported.group(1) : filePackage + reference;
    }

    private static String simpleName(String reference) {
        // With no dot, lastIndexOf gives -1, so the whole reference is returned.
        return reference.substring(reference.lastIndexOf('.') + 1);
    }

    static int port(String value) {
        try {
            int port = Integer.parseInt(value.trim());
            // Out-of-range values throw NumberFormatException so they share the parse-error
            // message; " 70000" trims to 70000 and fails as above 65535.
            if (port < 1 || port > 65535) {
                throw new NumberFormatException();
            }
            return port;
        } catch (NumberFormatException e) {
            throw new CliException("Invalid --port value '" + value + "'. Use a number from 1 to 65535.");
        }
    }

    /**
     * Starts nothing. Problems are collected rather than thrown one by one, so the user sees all
     * of them in a single CliException after the full report.
     */
    private static void check(Site site, int port) {
        Path root = site.root;
        List<String> problems = new ArrayList<>();
        List<String> pages = new ArrayList<>();
        // Only entries that begin with "path" then "page" match, so the not-found and component
        // entries are not counted as routes.
        Matcher matcher = Pattern.compile("\\{\"path\":" + STRING + ",\"page\":" + STRING).matcher(buildRoutesJson(root.resolve("src/main/java")));
        while (matcher.find()) {
            pages.add(matcher.group(1) + " -> " + matcher.group(2));
        }
        System.out.println("Dev check for " + site.config.appName + ":");
        System.out.println("  mode:       " + site.mode + " (enabled)");
        System.out.println("  serves:     " + String.join(", ", site.docRoots.stream().map(p -> root.relativize(p).toString()).toList()));
        if (Files.isRegularFile(site.index())) {
            System.out.println("  index:      " + root.relativize(site.index()));
        } else {
            problems.add("no index.html at " + root.relativize(site.index()) + indexHint(site.mode));
        }
        System.out.println("  router:     " + ModeScaffolder.routerMode(root, site.mode)
                + (ModeScaffolder.historyFallback(root, site.mode) ? " with history fallback" : ""));
        System.out.println("  routes:     " + pages.size() + (pages.isEmpty() ? "" : " (" + String.join(", ", pages) + ")"));
        // The probe only binds and closes a socket; the port may still be taken again before a
        // real start.
        if (portFree(port)) {
            System.out.println("  port:       " + port + " is free");
        } else {
            problems.add("port " + port + " is already in use");
        }
        System.out.println("  hot reload: " + (site.hotReload ? "on" : "off"));
        if (!problems.isEmpty()) {
            throw new CliException("Dev check failed: " + String.join("; ", problems) + ".");
        }
        System.out.println("Dev check passed.");
    }

    private static String indexHint(String mode) {
        // Only native modes get the build hint, since their index comes from the build's www
        // folder.
        return NATIVE_MODES.contains(mode) ? ". Run: melsaren build --mode " + mode : "";
    }

    private static boolean portFree(int port) {
        // Binds the same loopback address that start uses, with a backlog of 1, and closes at
        // once.
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpServer start(Site site, int port) {
        HttpServer server;
        try {
            // Binding to the loopback address means the server answers only on this machine; a
            // backlog of 0 leaves the queue size to the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            throw new CliException("Port " + port + " is already in use. Stop the other server or run: melsaren dev --port <port>");
        } catch (IOException e) {
            throw new CliException("Could not start the dev server on port " + port + ": " + e.getMessage());
        }
        // Daemon threads keep request handling from holding the JVM open after run returns.
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "melsaren-dev-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // A single context "/" receives every path. A RuntimeException becomes a 500 with its
        // message, IOExceptions go back to the HttpServer, and the exchange is closed in all
        // cases.
        server.createContext("/", exchange -> {
            try {
                serve(site, exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain; charset=utf-8", ("Dev server error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(Site site, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (RELOAD_PATH.equals(path)) {
            // The version is sent as decimal text; the poller compares it as a string with the
            // value it saw last.
            send(exchange, 200, "text/plain; charset=utf-8", String.valueOf(site.version.get()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Page classes, whose fields and methods the runtime reads as page state.
        if (path.startsWith(SOURCE_PATH) && path.endsWith(".java")) {
            Path javaRoot = site.root.resolve("src/main/java");
            // After normalize, the startsWith check keeps the file inside src/main/java. A path
            // that leaves it, or names a missing file, falls through to the normal lookup below.
            Path file = javaRoot.resolve(path.substring(SOURCE_PATH.length())).normalize();
            if (file.startsWith(javaRoot) && Files.isRegularFile(file)) {
                send(exchange, 200, contentType(path), Files.readAllBytes(file));
                return;
            }
        }
        // A directory request maps to its index.html, and the leading slash is dropped: "/" gives
        // "index.html", "/docs/" gives "docs/index.html".
        String rel = (path.endsWith("/") ? path + "index.html" : path).substring(1);
        // Only the top-level index gets the boot data injected; a nested docs/index.html is served
        // as a plain file.
        if ("index.html".equals(rel)) {
            send(exchange, 200, contentType(rel), site.indexHtml().getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The first document root holding the file wins, so for web modes the sources shadow the
        // build output.
        Path file = site.find(rel);
        if (file != null) {
            send(exchange, 200, contentType(rel), Files.readAllBytes(file));
            return;
        }
        // The runtime files fall back to the copies bundled with the CLI when no build wrote them.
        if (rel.matches("melsaren-(runtime|pdf|pdf\\.worker)\\.js")) {
            try (InputStream in = DevCommand.class.getResourceAsStream("/" + rel)) {
                if (in != null) {
                    send(exchange, 200, contentType(rel), in.readAllBytes());
                    return;
                }
            }
        }
        // History routing with the fallback serves the app for route paths such as /settings.
        String last = rel.substring(rel.lastIndexOf('/') + 1);
        // A last segment with no dot is taken for a route. For example, /settings gets the app,
        // while a missing /app.css still gets 404.
        if (!last.contains(".") && "history".equals(ModeScaffolder.routerMode(site.root, site.mode))
                && ModeScaffolder.historyFallback(site.root, site.mode)) {
            send(exchange, 200, contentType("index.html"), site.indexHtml().getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        // no-store makes the browser fetch every file again after a reload, so edits always show.
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // For HEAD, -1 tells HttpServer that no body follows, yet the status and headers match a
        // GET.
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String contentType(String path) {
        // Text after the last dot, lowercased, so "app.JS" gives js. A name with no dot is used
        // whole and usually falls to the default.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return switch (extension) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "js", "mjs" -> "text/javascript; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "json", "map" -> "application/json; charset=utf-8";
            case "webmanifest" -> "application/manifest+json";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "ico" -> "image/x-icon";
            case "woff2" -> "font/woff2";
            case "woff" -> "font/woff";
            case "ttf" -> "font/ttf";
            case "wasm" -> "application/wasm";
            case "wav" -> "audio/wav";
            case "mp3" -> "audio/mpeg";
            case "pdf" -> "application/pdf";
            // Template, source and properties files are sent as plain text, including page sources
            // under SOURCE_PATH.
            case "txt", "jvl", "java", "properties" -> "text/plain; charset=utf-8";
            case "xml" -> "application/xml";
            default -> "application/octet-stream";
        };
    }

    /** Compiles each .jvl file whose .html is missing or older, as `melsaren jvl` would. */
    private static void compileStaleJvl(Path root) {
        // Runs once at startup; later changes go through rescan instead.
        for (Map.Entry<Path, Long> file : snapshot(root).entrySet()) {
            Path html = htmlOf(file.getKey());
            // A missing .html, or one older than its .jvl, triggers a compile; an unreadable time
            // counts as 0 and so as older.
            if (html != null && (!Files.exists(html) || lastModified(html) < file.getValue())) {
                compileJvl(root, file.getKey());
            }
        }
    }

    private static Thread watch(Site site) {
        Thread thread = new Thread(() -> {
            // The baseline is taken when the thread starts, so the first pass reports only changes
            // made after that point.
            Map<Path, Long> seen = snapshot(site.root);
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Polls every 400 ms; an interrupt during the sleep ends the thread at once.
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    if (rescan(site.root, seen)) {
                        site.version.incrementAndGet();
                    }
                } catch (RuntimeException e) {
                    // A failing pass is logged and the loop goes on, so one bad template does not
                    // stop the watcher.
                    System.err.println("error: " + e.getMessage());
                }
            }
        }, "melsaren-dev-watch");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Compares the source files with the last scan, recompiles the .jvl files that changed and
     * updates the scan. Returns whether anything changed, which makes open pages reload.
     */
    static boolean rescan(Path root, Map<Path, Long> seen) {
        Map<Path, Long> now = snapshot(root);
        // An unchanged map means no compile and no reload.
        if (now.equals(seen)) {
            return false;
        }
        Map<Path, Long> written = new HashMap<>();
        for (Map.Entry<Path, Long> file : now.entrySet()) {
            // Compiles each .jvl that is new or whose time changed; a deleted .jvl compiles
            // nothing but still counts as a change.
            if (htmlOf(file.getKey()) != null && !file.getValue().equals(seen.get(file.getKey()))) {
                compileJvl(root, file.getKey());
                // Records the fresh .html time keyed by the .html path, which the step below
                // merges into seen.
                written.put(htmlOf(file.getKey()), lastModified(htmlOf(file.getKey())));
            }
        }
        // The .html files just written are recorded so they do not count as a further change.
        seen.clear();
        seen.putAll(now);
        seen.putAll(written);
        // True even when only a non-template file changed, such as a .css or .java edit, since the
        // page should reload for those too.
        return true;
    }

    /** Modification times of the files under src/main/resources and src/main/java. */
    static Map<Path, Long> snapshot(Path root) {
        Map<Path, Long> times = new HashMap<>();
        // Covers src/main/java too, so editing a page class's state reloads open pages.
        for (Path dir : List.of(FileSupport.resourcesPath(root), root.resolve("src/main/java"))) {
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(dir)) {
                // Keys are the paths as the walk returns them under root, the same form rescan and
                // htmlOf use.
                walk.filter(Files::isRegularFile).forEach(file -> times.put(file, lastModified(file)));
            } catch (IOException | java.io.UncheckedIOException e) {
                // A file removed during the walk shows up on the next scan.
            }
        }
        return times;
    }

    private static long lastModified(Path file) {
        try {
            // Returns 0 for a file that cannot be read, such as one deleted between the walk and
            // this call.
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }

    /** The .html beside a .jvl file, or null for any other file. */
    private static Path htmlOf(Path file) {
        String name = file.getFileName().toString();
        // The test ignores case, and 4 characters are cut for the extension, so Page.JVL gives
        // Page.html.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".jvl")) {
            return null;
        }
        return file.resolveSibling(name.substring(0, name.length() - 4) + ".html");
    }

    private static void compileJvl(Path root, Path jvl) {
        JvlCompiler.Output out = JvlCompiler.compile(FileSupport.read(jvl));
        for (JvlCompiler.Diagnostic diagnostic : out.diagnostics()) {
            // Diagnostics print as path:line:column: severity: message; anything not ERROR prints
            // as a warning.
            System.err.println(root.relativize(jvl) + ":" + diagnostic.line() + ":" + diagnostic.column() + ": "
                    + (diagnostic.severity() == JvlCompiler.DiagnosticSeverity.ERROR ? "error" : "warning") + ": "
                    + diagnostic.message());
        }
        Path html = htmlOf(jvl);
        // The HTML is written even when errors were reported, so the page shows what the compiler
        // produced.
        FileSupport.write(html, out.html());
        System.out.println("compiled: " + root.relativize(jvl) + " -> " + root.relativize(html));
    }

    static void openBrowser(String url) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Picks the launcher from os.name: rundll32 on Windows, open on macOS and xdg-open
        // otherwise.
        List<String> command = os.contains("win") ? List.of("rundll32", "url.dll,FileProtocolHandler", url)
                : os.contains("mac") ? List.of("open", url) : List.of("xdg-open", url);
        try {
            // The launcher's output is merged and discarded; only a failure to start it prints the
            // URL for the user.
            new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            System.out.println("Open " + url + " in your browser.");
        }
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren dev [--mode <mode>] [--port <port>] [--check] [--no-open] [--no-hot-reload]

                Serves the app of one mode on http://localhost:<port> (default 3000). Web modes serve
                src/main/resources, then the build output of the mode for what only the build holds;
                native modes serve the www folder of their build. index.html gets the routes of the
                Java sources, changed .jvl files are recompiled and open pages reload.

                Options:
                  --mode <mode>     Mode to serve. Defaults to web.
                  --port <port>     Port to listen on. Defaults to 3000.
                  --check           Check the mode, index.html, routes and port, then stop.
                  --no-open         Do not open the browser.
                  --no-hot-reload   Do not recompile or reload on changes.
                """);
    }

    /** One served mode of one app. */
    private static final class Site {
        final Path root;
        final MelsarenConfig config;
        final String mode;
        final boolean hotReload;
        final List<Path> docRoots;
        /**
         * Starts at 0 and only the watcher raises it; serve reads it for the poller.
         */
        final AtomicLong version = new AtomicLong();

        Site(Path root, MelsarenConfig config, String mode, boolean hotReload) {
            this.root = root;
            this.config = config;
            this.mode = mode;
            this.hotReload = hotReload;
            // The mode's build output, target/melsaren/<mode>, is the second web root or the
            // parent of the native www folder.
            Path output = root.resolve("target/melsaren").resolve(mode);
            // The sources come first, so an edit made after a build is served; files only the build
            // writes, such as the runtime, come from its output.
            this.docRoots = NATIVE_MODES.contains(mode)
                    ? List.of(output.resolve("www"))
                    : List.of(FileSupport.resourcesPath(root), output);
        }

        Path index() {
            // For web modes this is src/main/resources/index.html; for native modes it is the www
            // copy of the build.
            return docRoots.get(0).resolve("index.html");
        }

        Path find(String rel) {
            for (Path base : docRoots) {
                // normalize and startsWith keep each lookup inside its base, so a request
                // containing ".." is not resolved outside it.
                Path file = base.resolve(rel).normalize();
                if (file.startsWith(base) && Files.isRegularFile(file)) {
                    return file;
                }
            }
            return null;
        }

        /**
         * index.html with the data for melsaren-runtime.js in window.__MELSAREN_BOOT__, placed at the
         * entry-point marker or else before </head>, plus the runtime script when the page does not
         * load it and the reload poller when hot reload is on.
         */
        String indexHtml() {
            // The file is read fresh on every request, so edits show without a restart; the pwa
            // mode first passes it through Templates.pwaIndex.
            String html = "pwa".equals(mode) ? Templates.pwaIndex(FileSupport.read(index())) : FileSupport.read(index());
            String routerBlock = ModeScaffolder.routerJson(root, mode);
            Map<String, Object> router = new LinkedHashMap<>();
            router.put("mode", ModeScaffolder.routerMode(root, mode));
            router.put("historyFallback", ModeScaffolder.historyFallback(root, mode));
            Map<String, Object> boot = new LinkedHashMap<>();
            boot.put("mode", mode);
            boot.put("sourcePackage", config.sourcePackage);
            // The Java sources are scanned again on every index request, so new routes appear
            // after a reload.
            boot.put("routes", Json.parse(buildRoutesJson(root.resolve("src/main/java"))));
            boot.put("router", router);
            boot.put("keepAlive", Json.parse(extractKeepAliveJson(routerBlock)));
            boot.put("keepAliveMax", extractKeepAliveMax(routerBlock));
            boot.put("env", properties(root));
            StringBuilder inject = new StringBuilder("<script>window.__MELSAREN_BOOT__ = ")
                    .append(Json.write(boot).replace("</", "<\\/"))
                    .append(";</script>\n");
            // Any mention of melsaren-runtime.js in the page, even in a comment, suppresses this
            // tag.
            if (!html.contains("melsaren-runtime.js")) {
                inject.append("<script src=\"/melsaren-runtime.js\" defer></script>\n");
            }
            if (hotReload) {
                inject.append(RELOAD_SCRIPT);
            }
            int marker = html.indexOf(ENTRY_MARKER);
            // With the marker present, the scripts go right after it, following a newline.
            // Otherwise they go before </head>; for "<head></head>" that is index 6.
            int at = marker >= 0 ? marker + ENTRY_MARKER.length() : html.indexOf("</head>");
            if (at < 0) {
                // A page with neither marker nor </head> gets the scripts prepended.
                return inject + html;
            }
            return html.substring(0, at) + (marker >= 0 ? "\n" : "") + inject + html.substring(at);
        }

    }

    /** application.properties of the resources, which pages read as {{ NAME }}. */
    static Map<String, Object> properties(Path root) {
        // A TreeMap puts the env keys in sorted order in the boot JSON.
        Map<String, Object> values = new TreeMap<>();
        Path file = FileSupport.resourcesPath(root).resolve("application.properties");
        if (Files.isRegularFile(file)) {
            Properties properties = new Properties();
            try {
                // Loading from a Reader leaves decoding to FileSupport.read instead of the
                // ISO-8859-1 rule of load(InputStream).
                properties.load(new StringReader(FileSupport.read(file)));
            } catch (IOException e) {
                throw new CliException("Could not read " + file + ": " + e.getMessage());
            }
            properties.stringPropertyNames().forEach(name -> values.put(name, properties.getProperty(name)));
        }
        return values;
    }
}
