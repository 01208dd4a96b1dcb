/*
 * Runs the devtools subcommand by picking an action from the first positional word. It then serves
 * one self-contained HTML page through the JDK's built-in HTTP server, starts a demo reactive
 * graph that streams events over a WebSocket, or writes a debug report zip. The page gets its
 * settings from a JSON object spliced into the PAGE template, and its script rebuilds the event,
 * state and graph views from each WebSocket message. Enabling MelsarenDevTools is process-wide, so
 * each path that enables it also disables it, through stop or a finally block. Serve and runtime
 * then block the calling thread on a latch that nothing counts down, so they return only if that
 * thread is interrupted.
 */
package io.melsaren.cli;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.melsaren.devtools.DevToolsConfig;
import io.melsaren.devtools.MelsarenDevTools;
import io.melsaren.devtools.WebSocketDevToolsTransport;
import io.melsaren.reactive.Computed;
import io.melsaren.reactive.Effect;
import io.melsaren.reactive.Signal;
import io.melsaren.runtime.json.Json;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * `melsaren devtools`: a local page that connects to the WebSocket of MelsarenDevTools and shows
 * the events it streams (open/serve), a demo reactive runtime that streams real events (runtime,
 * or --demo-runtime next to the page), and the debug report zip (export).
 */
final class DevToolsCommand {
    /**
     * Loopback by default, so the page is reachable only from this machine unless --host says
     * otherwise.
     */
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 8097;
    /**
     * Port 8098 here is also the fallback in wsPort, so the default URL and a --ws URL without a
     * port both give 8098.
     */
    private static final String DEFAULT_WS = "ws://127.0.0.1:8098/devtools";

    private DevToolsCommand() {
    }

    static void run(Path cwd, Args args) {
        // Help is checked before the action, so "melsaren devtools export --help" prints help
        // instead of exporting.
        if (args.has("--help") || args.has("-h")) {
            help();
            return;
        }
        // Like flow, a leading word is the action and the default is open.
        String action = args.size() > 1 && !args.get(1).startsWith("--") ? NameStyle.kebab(args.get(1)) : "open";
        switch (action) {
            // open and serve share one path; only open, and only without --no-open, launches a
            // browser.
            case "open", "serve" -> serve(cwd, args, "open".equals(action) && !args.has("--no-open"));
            case "runtime" -> runtime(cwd, args);
            case "export" -> export(cwd, args);
            default -> throw new CliException("Unknown devtools action '" + action + "'. Run: melsaren devtools --help");
        }
    }

    /**
     * The demo runtime starts before the HTTP server so its transport URL can replace ws in the
     * page config, and every failure after that calls stop(demo) so devtools is not left enabled.
     */
    private static void serve(Path cwd, Args args, boolean openBrowser) {
        String host = args.option("--host", DEFAULT_HOST);
        int port = DevCommand.port(args.option("--port", String.valueOf(DEFAULT_PORT)));
        String token = args.option("--token", "");
        String ws = args.option("--ws", DEFAULT_WS);
        String aiEndpoint = args.option("--ai-endpoint", "");
        DemoRuntime demo = args.has("--demo-runtime") ? DemoRuntime.start(appName(cwd), wsPort(ws), token) : null;
        if (demo != null) {
            ws = demo.transport.url();
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("studio", args.option("--studio", ""));
        config.put("panel", args.option("--panel", "events"));
        config.put("ws", token.isEmpty() ? ws : ws + (ws.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
        // Only a boolean reaches the page; the endpoint URL stays in this process, and the page
        // posts to /api/ai, which askAi forwards.
        config.put("ai", !aiEndpoint.isBlank());
        // Escaping "</" as "<\/" keeps a value such as a --studio containing "</script>" from
        // ending the inline script early; in JSON and JavaScript strings "\/" still reads as "/".
        String page = PAGE.replace("__CONFIG__", Json.write(config).replace("</", "<\\/"));

        HttpServer server;
        try {
            // A backlog of 0 lets the system choose its default queue length.
            server = HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (BindException e) {
            stop(demo);
            throw new CliException("Port " + port + " is already in use. Stop the other server or pass --port <port>.");
        } catch (IOException e) {
            stop(demo);
            throw new CliException("Could not start devtools on " + host + ":" + port + ": " + e.getMessage());
        }
        // Daemon threads keep the request pool from holding the JVM open once the main thread
        // ends.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "melsaren-devtools-http");
            thread.setDaemon(true);
            return thread;
        }));
        // HttpServer routes each request to the longest matching context, so /api/ai goes to its
        // own handler, and every other path lands here, where anything but / and /index.html gets
        // a 404.
        server.createContext("/", exchange -> {
            try {
                if (!"/".equals(exchange.getRequestURI().getPath()) && !"/index.html".equals(exchange.getRequestURI().getPath())) {
                    DevCommand.send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    DevCommand.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                // Closing in finally releases the exchange even when send throws.
                exchange.close();
            }
        });
        server.createContext("/api/ai", exchange -> {
            try {
                askAi(exchange, aiEndpoint);
            } finally {
                exchange.close();
            }
        });
        server.start();

        // The port is read back from the bound server instead of the requested one, so the printed
        // URL names the socket actually in use.
        String url = "http://" + host + ":" + server.getAddress().getPort() + "/";
        // The same "melsaren" test in the page script switches its title to MelsarenFlow.
        boolean flow = "melsaren".equals(config.get("studio"));
        System.out.println((flow ? "MelsarenFlow" : "Melsaren DevTools") + " running at " + url);
        System.out.println("Listening for devtools events on " + ws);
        if (demo != null) {
            System.out.println("Demo runtime is streaming signal, computed and effect events.");
        }
        if (!aiEndpoint.isBlank()) {
            System.out.println("AI requests go to " + aiEndpoint);
        }
        if (openBrowser) {
            DevCommand.openBrowser(url);
        }
        System.out.println("Press Ctrl+C to stop.");
        try {
            // Nothing counts this latch down, so the thread parks here until interrupted; the
            // finally then stops the server at once and shuts the demo down.
            new CountDownLatch(1).await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            server.stop(0);
            stop(demo);
        }
    }

    private static void runtime(Path cwd, Args args) {
        // Only the port of a --ws URL is used here, and --port, when given, overrides it entirely.
        String token = args.option("--token", "");
        String port = args.option("--port", null);
        DemoRuntime demo = DemoRuntime.start(appName(cwd), port == null ? wsPort(args.option("--ws", DEFAULT_WS)) : DevCommand.port(port), token);
        // The printed URL adds the token with "?token=", encoded the same way the page config
        // encodes it.
        System.out.println("Melsaren demo runtime streaming devtools events on " + demo.transport.url()
                + (token.isEmpty() ? "" : "?token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)));
        System.out.println("Press Ctrl+C to stop.");
        try {
            new CountDownLatch(1).await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stop(demo);
        }
    }

    /**
     * Writes the debug report of this process's devtools session. The session is empty unless
     * --demo-runtime runs the demo graph for a few updates first.
     */
    private static void export(Path cwd, Args args) {
        // Relative names resolve against cwd and are normalised, so cwd /w with "out/../r.zip"
        // gives /w/r.zip; an absolute --output stays as given.
        Path output = cwd.resolve(args.option("--output", "debug-report.zip")).normalize();
        // Enabled before the try so the finally always pairs it with disable, even when the export
        // throws.
        MelsarenDevTools.enable(config(appName(cwd)));
        try {
            if (args.has("--demo-runtime")) {
                DemoGraph graph = new DemoGraph();
                // Three ticks take clicks from 0 to 3; none is a multiple of 5, so user stays
                // "ada" in the report.
                for (int i = 0; i < 3; i++) {
                    graph.tick();
                }
            }
            Path written = MelsarenDevTools.exportDebugReport(output);
            // The event count is read here, before the finally disables devtools.
            System.out.println("Wrote debug report " + written + " (" + MelsarenDevTools.events().size() + " events)");
        } catch (IOException e) {
            throw new CliException("Could not write " + output + ": " + e.getMessage());
        } finally {
            MelsarenDevTools.disable();
        }
    }

    private static DevToolsConfig config(String appName) {
        return DevToolsConfig.builder().appName(appName).build();
    }

    /** The app's name inside a Melsaren project, else a generic one. */
    private static String appName(Path cwd) {
        // Falls back to "Melsaren App" both outside a project and when the project's configured
        // name is blank.
        return FileSupport.findProjectRoot(cwd)
                .map(root -> MelsarenConfig.load(root).appName)
                .filter(name -> !name.isBlank())
                .orElse("Melsaren App");
    }

    /**
     * Relays the request body unchanged to the endpoint and returns the upstream status and body,
     * always labelled application/json.
     */
    private static void askAi(HttpExchange exchange, String endpoint) throws IOException {
        // Without --ai-endpoint the page hides its AI panel, but a direct request still gets a
        // JSON 404.
        if (endpoint.isBlank()) {
            DevCommand.send(exchange, 404, "application/json", "{\"error\":\"No --ai-endpoint was given.\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            DevCommand.send(exchange, 405, "application/json", "{\"error\":\"Use POST.\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The whole body is read into memory before forwarding.
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            // A request that gets no response within 120 seconds fails with HttpTimeoutException,
            // an IOException, and becomes the 502 below.
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(endpoint))
                            .timeout(Duration.ofSeconds(120))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                            .build(),
                    HttpResponse.BodyHandlers.ofString());
            DevCommand.send(exchange, response.statusCode(), "application/json", response.body().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            DevCommand.send(exchange, 502, "application/json", ("{\"error\":\"" + Json.escape("AI endpoint failed: " + e.getMessage()) + "\"}").getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching InterruptedException clears.
            Thread.currentThread().interrupt();
            DevCommand.send(exchange, 502, "application/json", "{\"error\":\"interrupted\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The port of a ws:// URL, 8098 when it names none. */
    private static int wsPort(String url) {
        try {
            int port = URI.create(url).getPort();
            return port < 0 ? 8098 : port;
        } catch (IllegalArgumentException e) {
            throw new CliException("Invalid --ws URL '" + url + "'.");
        }
    }

    /**
     * Accepts null so callers can pass the demo whether or not --demo-runtime started one;
     * shutdownNow interrupts the ticker before devtools is disabled.
     */
    private static void stop(DemoRuntime demo) {
        if (demo != null) {
            demo.ticker.shutdownNow();
            MelsarenDevTools.disable();
        }
    }

    /** Devtools on, a WebSocket transport, and the demo graph updated and flushed every second. */
    private record DemoRuntime(WebSocketDevToolsTransport transport, ScheduledExecutorService ticker) {
        /**
         * Devtools is enabled before the WebSocket starts, and a failed start disables it again so
         * a CliException leaves nothing enabled.
         */
        static DemoRuntime start(String appName, int port, String token) {
            MelsarenDevTools.enable(config(appName));
            WebSocketDevToolsTransport transport;
            try {
                transport = MelsarenDevTools.serveWebSocket(port, token);
            } catch (IOException e) {
                MelsarenDevTools.disable();
                throw new CliException("Could not start the devtools WebSocket on port " + port + ": " + e.getMessage());
            }
            ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "melsaren-devtools-demo");
                thread.setDaemon(true);
                return thread;
            });
            // The graph lives on the ticker thread, which is the only one that touches it.
            DemoGraph[] graph = new DemoGraph[1];
            // The one-element array lets the lambdas share a graph created later. On this
            // single-thread executor the immediate task runs before the first scheduled tick, one
            // second later, so graph[0] is set by then.
            ticker.execute(() -> graph[0] = new DemoGraph());
            // Each second updates the graph and then flushes, so every tick's events are pushed
            // together.
            ticker.scheduleAtFixedRate(() -> {
                graph[0].tick();
                MelsarenDevTools.flush();
            }, 1, 1, TimeUnit.SECONDS);
            return new DemoRuntime(transport, ticker);
        }
    }

    /** Two signals, a computed summary of them and an effect that reads it. */
    private static final class DemoGraph {
        private final Signal<Integer> clicks = Signal.of("clicks", 0);
        private final Signal<String> user = Signal.of("user", "ada");
        /**
         * summary reads both signals, so a change to either reevaluates it.
         */
        private final Computed<String> summary = Computed.of("summary", () -> user.get() + " clicked " + clicks.get() + " times");
        /**
         * The effect only reads summary, completing the chain clicks and user to summary to render
         * that the page's graph panel draws.
         */
        private final Effect render = Effect.create("render", () -> summary.get());

        void tick() {
            // peek reads the value just updated: ticks 5, 10 and 15 set clicks to 5, 10 and 15,
            // flipping user from ada to grace and back to ada.
            clicks.update(n -> n + 1);
            if (clicks.peek() % 5 == 0) {
                user.set("ada".equals(user.peek()) ? "grace" : "ada");
            }
        }
    }

    private static void help() {
        System.out.println("""
                Usage:
                  melsaren devtools [open|serve] [--port <port>] [--host <host>] [--ws <url>] [--token <token>]
                                    [--demo-runtime] [--studio <name>] [--panel <id>] [--ai-endpoint <url>] [--no-open]
                  melsaren devtools runtime [--ws <url>|--port <port>] [--token <token>]
                  melsaren devtools export [--output <file.zip>] [--demo-runtime]

                open serves the devtools page (default 127.0.0.1:8097) and opens the browser; serve only
                serves it. The page connects to the devtools WebSocket (default ws://127.0.0.1:8098/devtools)
                and shows the events. --demo-runtime starts a reactive demo runtime that streams events;
                runtime starts only that. export writes the debug report zip of this session.
                """);
    }

    /**
     * "__CONFIG__" is replaced by the JSON from serve. The script keeps at most 2000 events, takes
     * state values by name from nextValue, initialValue or a computed.evaluated value, and redraws
     * after every message. Dependency ids are shown by name once an event has carried that id. The
     * filter is a substring match on type, an unknown panel falls back to events, and a closed
     * socket retries after 2 seconds.
     */
    private static final String PAGE = """
            <!doctype html>
            <html lang="en">
            <head>
              <meta charset="utf-8">
              <meta name="viewport" content="width=device-width, initial-scale=1">
              <title>Melsaren DevTools</title>
              <style>
                body { margin: 0; font: 14px system-ui, sans-serif; background: #0f172a; color: #e2e8f0; }
                header { display: flex; gap: 16px; align-items: center; padding: 10px 16px; background: #111827; border-bottom: 1px solid #1f2937; }
                nav button { background: none; border: 0; color: #94a3b8; padding: 6px 10px; border-radius: 6px; cursor: pointer; font: inherit; }
                nav button.on { background: #1e293b; color: #fff; }
                #status { margin-left: auto; color: #f87171; }
                #status.ok { color: #4ade80; }
                main { padding: 12px 16px; }
                section[hidden] { display: none; }
                input, textarea { width: 100%; box-sizing: border-box; background: #020617; color: inherit; border: 1px solid #334155; border-radius: 6px; padding: 6px 8px; font: inherit; }
                table { width: 100%; border-collapse: collapse; margin-top: 8px; }
                td { padding: 4px 8px; border-bottom: 1px solid #1e293b; vertical-align: top; font: 12px ui-monospace, monospace; }
                td:nth-child(2) { color: #a5b4fc; white-space: nowrap; }
                pre { white-space: pre-wrap; }
              </style>
            </head>
            <body>
              <header><strong id="title">Melsaren DevTools</strong><nav id="tabs"></nav><span id="status">connecting</span><span id="count">0 events</span></header>
              <main>
                <section data-panel="events"><input id="filter" placeholder="Filter by type, e.g. signal."><table><tbody id="events"></tbody></table></section>
                <section data-panel="state"><table><tbody id="state"></tbody></table></section>
                <section data-panel="builder">
                  <h3>Reactive graph</h3><ul id="graph"></ul>
                  <div id="ai"><h3>Ask the builder</h3><textarea id="prompt" rows="3"></textarea><p><button id="ask">Send</button></p><pre id="answer"></pre></div>
                </section>
              </main>
              <script>
                var CONFIG = __CONFIG__;
                var events = [], values = {}, names = {}, deps = {};
                var $ = function (id) { return document.getElementById(id); };
                var panels = ['events', 'state', 'builder'];
                if (CONFIG.studio === 'melsaren') document.title = $('title').textContent = 'MelsarenFlow';
                if (!CONFIG.ai) $('ai').hidden = true;
                panels.forEach(function (name) {
                  var b = $('tabs').appendChild(document.createElement('button'));
                  b.textContent = name;
                  b.onclick = function () { show(name); };
                });
                function show(name) {
                  if (panels.indexOf(name) < 0) name = 'events';
                  document.querySelectorAll('section').forEach(function (s) { s.hidden = s.dataset.panel !== name; });
                  $('tabs').querySelectorAll('button').forEach(function (b) { b.className = b.textContent === name ? 'on' : ''; });
                }
                show(CONFIG.panel);
                function row(cells) {
                  var tr = document.createElement('tr');
                  cells.forEach(function (c) { tr.appendChild(document.createElement('td')).textContent = c; });
                  return tr;
                }
                function add(e) {
                  var p = e.payload || {};
                  events.push(e);
                  if (events.length > 2000) events.shift();
                  $('count').textContent = events.length + ' events';
                  if (e.type.indexOf($('filter').value) >= 0) {
                    $('events').insertBefore(row([new Date(e.timestamp).toLocaleTimeString(), e.type, e.source, JSON.stringify(p).slice(0, 400)]), $('events').firstChild);
                  }
                  var id = p.signalId || p.computedId || p.effectId;
                  if (id) names[id] = p.name || id;
                  if ('nextValue' in p) values[p.name] = p.nextValue;
                  else if ('initialValue' in p) values[p.name] = p.initialValue;
                  else if (e.type === 'computed.evaluated') values[p.name] = p.value;
                  if (p.dependencies) deps[p.name] = p.dependencies;
                }
                function redraw() {
                  $('state').replaceChildren.apply($('state'), Object.keys(values).map(function (k) { return row([k, JSON.stringify(values[k])]); }));
                  $('graph').replaceChildren.apply($('graph'), Object.keys(deps).map(function (k) {
                    var li = document.createElement('li');
                    li.textContent = k + ' <- ' + deps[k].map(function (id) { return names[id] || id; }).join(', ');
                    return li;
                  }));
                }
                $('filter').oninput = function () {
                  var f = $('filter').value;
                  $('events').replaceChildren.apply($('events'), events.filter(function (e) { return e.type.indexOf(f) >= 0; }).reverse()
                    .map(function (e) { return row([new Date(e.timestamp).toLocaleTimeString(), e.type, e.source, JSON.stringify(e.payload || {}).slice(0, 400)]); }));
                };
                $('ask').onclick = function () {
                  $('answer').textContent = '...';
                  fetch('/api/ai', { method: 'POST', headers: { 'Content-Type': 'application/json' },
                    body: JSON.stringify({ prompt: $('prompt').value, state: values, events: events.slice(-50).map(function (e) { return e.type; }) }) })
                    .then(function (r) { return r.text(); })
                    .then(function (t) { $('answer').textContent = t; }, function (err) { $('answer').textContent = String(err); });
                };
                function connect() {
                  var socket = new WebSocket(CONFIG.ws);
                  socket.onopen = function () { $('status').textContent = 'connected'; $('status').className = 'ok'; };
                  socket.onmessage = function (m) {
                    var data = JSON.parse(m.data);
                    (data.events || []).forEach(add);
                    redraw();
                  };
                  socket.onclose = function () {
                    $('status').textContent = 'disconnected, retrying';
                    $('status').className = '';
                    setTimeout(connect, 2000);
                  };
                }
                connect();
              </script>
            </body>
            </html>
            """;
}
