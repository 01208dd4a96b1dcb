/*
 * Tests the devtools runtime, the flow builder server and the debug-report export. Servers run on
 * daemon threads through the helpers in DevServerCommandTest and are stopped in finally blocks.
 * The runtime test waits for pushed WebSocket messages through a CompletableFuture that the
 * listener completes.
 */
package io.melsaren.cli;

import static io.melsaren.cli.DevServerCommandTest.background;
import static io.melsaren.cli.DevServerCommandTest.freePort;
import static io.melsaren.cli.DevServerCommandTest.get;
import static io.melsaren.cli.DevServerCommandTest.stop;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DevToolsCommandTest {
  @TempDir
  Path cwd;

  @Test
  void runtimeStreamsSignalEventsToAWebSocketClient() throws Exception {
    int port = freePort();
    // The token given here must match the token query parameter the client sends on connect.
    Thread runtime = background(() -> DevToolsCommand.run(cwd,
        new Args(new String[] {"devtools", "runtime", "--port", String.valueOf(port), "--token", "local"})));
    CompletableFuture<String> signal = new CompletableFuture<>();
    WebSocket.Listener listener = new WebSocket.Listener() {
      // A message can arrive in several fragments; they are joined here until the last one.
      private final StringBuilder text = new StringBuilder();

      @Override
      public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
        text.append(data);
        // The future completes only with a whole message that includes a signal.updated event.
        if (last && text.indexOf("\"type\":\"signal.updated\"") >= 0) {
          signal.complete(text.toString());
        }
        if (last) {
          // Clears the buffer after each complete message so the next one starts empty.
          text.setLength(0);
        }
        // A java.net.http WebSocket delivers one further message per request, so leaving this out
        // would stop delivery after the first message.
        socket.request(1);
        return null;
      }
    };
    WebSocket socket = null;
    try {
      // While the server is not yet listening, join throws a RuntimeException; up to 52 attempts
      // are made, 100 ms apart.
      for (int attempt = 0; socket == null; attempt++) {
        try {
          socket = HttpClient.newHttpClient().newWebSocketBuilder()
              .buildAsync(URI.create("ws://127.0.0.1:" + port + "/devtools?token=local"), listener).join();
        } catch (RuntimeException notYetUp) {
          if (attempt > 50) {
            throw notYetUp;
          }
          Thread.sleep(100);
        }
      }
      // Fails with a timeout if no signal event arrives within ten seconds.
      String batch = signal.get(10, TimeUnit.SECONDS);
      assertTrue(batch.startsWith("{\"type\":\"melsaren.devtools.batch\",\"events\":["));
      assertTrue(batch.contains("\"name\":\"clicks\""));
    } finally {
      if (socket != null) {
        // The socket is aborted before the runtime is stopped.
        socket.abort();
      }
      stop(runtime);
    }
  }

  @Test
  void flowServesTheBuilderPageForTheGivenSocket() throws Exception {
    int port = freePort();
    Thread flow = background(() -> FlowCommand.run(cwd, new Args(new String[] {
        "flow", "serve", "--port", String.valueOf(port), "--ws", "ws://127.0.0.1:8098/devtools", "--token", "t k"})));
    try {
      String page = get(port, "/").body();
      assertTrue(page.contains(
          "var CONFIG = {\"studio\":\"melsaren\",\"panel\":\"builder\",\"ws\":\"ws://127.0.0.1:8098/devtools?token=t+k\",\"ai\":false};"));
    } finally {
      stop(flow);
    }
  }

  @Test
  void exportWritesTheDebugReportZip() throws Exception {
    // --demo-runtime makes the export include runtime events, so the report has signal data.
    DevToolsCommand.run(cwd, new Args(new String[] {"devtools", "export", "--output", "out/report.zip", "--demo-runtime"}));
    try (ZipFile zip = new ZipFile(cwd.resolve("out/report.zip").toFile())) {
      assertTrue(zip.getEntry("app.json") != null);
      String signals = new String(zip.getInputStream(zip.getEntry("signals.json")).readAllBytes());
      assertTrue(signals.contains("\"type\":\"signal.updated\""));
    }
  }
}
