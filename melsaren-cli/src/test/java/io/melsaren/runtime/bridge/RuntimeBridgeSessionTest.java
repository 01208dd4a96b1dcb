/*
 * Tests the runtime bridge from end to end and at the policy level. The session tests install a
 * test app, grant permissions through the permission manager, open a session from the store, and
 * send requests through its default router. They then check the response codes and the event lines
 * appended to the store's openlogs.jsonl. The policy test calls BridgePermissionPolicy directly to
 * see which permission each module and action is checked under. The network test shows that the
 * app's law file limits fetch origins.
 */
package io.melsaren.runtime.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melsaren.runtime.RuntimeTestApps;
import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.permissions.MelsarenPermissionManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeBridgeSessionTest {
  private static final String LAW = "{\"id\":\"law.demo\",\"version\":\"1.0.0\",\"title\":\"Law\"}";

  @TempDir
  Path store;

  /**
   * Builds a request for demo.app from a module, an action and a JSON args string, with the other
   * fields empty.
   */
  private BridgeRequest call(String module, String action, String args) {
    return new BridgeRequest("", "demo.app", module, action, args, "");
  }

  @Test
  void sessionDispatchesGrantedCallsAndDeniesTheRest() throws Exception {
    // Declares three permissions but grants only storage.local, so network is declared and not
    // granted.
    Path root = RuntimeTestApps.install(store, "demo.app", List.of("storage.local", "network", "files.read"), LAW);
    MelsarenPermissionManager.forStore(store)
        .grant(JvlInstalledAppRepository.load(root), "storage.local", "~avery", "notes", false, "");
    MelsarenAppSession session = MelsarenAppSession.openFromStore(root, store);
    BridgeRouter router = session.defaultBridgeRouter(store.resolve("data"));

    BridgeResponse stored = session.executeBridge(call("storage.local", "set", "{\"table\":\"notes\",\"id\":\"n1\",\"record\":{\"t\":1}}"), router);
    // Each request reaches a different outcome: network is declared but not granted, clipboard is
    // never declared, and camera is a module the router does not know.
    BridgeResponse network = session.executeBridge(call("network", "fetch", "{\"url\":\"https://api.example.com\"}"), router);
    BridgeResponse clipboard = session.executeBridge(call("clipboard", "copy", "{\"text\":\"x\"}"), router);
    BridgeResponse camera = session.executeBridge(call("camera", "capture", "{}"), router);

    assertTrue(stored.ok(), stored.toJson());
    assertEquals("bridge.permission_denied", network.errorCode());
    assertEquals("bridge.permission_undeclared", clipboard.errorCode());
    assertEquals("bridge.module_unknown", camera.errorCode());
    List<String> lines = Files.readAllLines(store.resolve("openlogs.jsonl"));
    assertTrue(lines.stream().anyMatch(l -> l.contains("\"type\":\"bridge.call.executed\",\"appId\":\"demo.app\",\"permission\":\"storage.local\"")));
    assertTrue(lines.stream().anyMatch(l -> l.contains("\"type\":\"storage.local.written\"")));
    assertTrue(lines.stream().anyMatch(l -> l.contains("\"type\":\"permission.denied\",\"appId\":\"demo.app\",\"permission\":\"network\"")));
    // The clipboard copy is denied and logged under clipboard.write, not under the module name
    // clipboard.
    assertTrue(lines.stream().anyMatch(l -> l.contains("\"type\":\"permission.denied\",\"appId\":\"demo.app\",\"permission\":\"clipboard.write\"")));
    // An unknown module names no permission, so it logs only the bridge denial.
    assertEquals(3, lines.stream().filter(l -> l.contains("\"type\":\"bridge.call.denied\"")).count());
  }

  @Test
  void policyMapsModulesToThePermissionsTheBridgesLogUnder() {
    // files.write is declared but missing from the granted set, which is what makes the export
    // call below fail.
    BridgePermissionPolicy policy = BridgePermissionPolicy.forApp(
        List.of("device", "files.read", "files.write", "clipboard.read"), Set.of("device", "files.read", "clipboard.read"));

    // The battery module is checked under the device permission.
    assertEquals("device", policy.authorize(call("battery", "status", "{}")).permission());
    // files open with a uri is checked under files.read, which is granted.
    assertTrue(policy.authorize(call("files", "open", "{\"uri\":\"notes/a.txt\"}")).allowed());
    // On the files.read module, an export operation in the args is checked under files.write and
    // denied.
    BridgeDecision export = policy.authorize(call("files.read", "open", "{\"operation\":\"export\"}"));
    assertEquals("files.write", export.permission());
    assertEquals("bridge.permission_denied", export.code());
    // On the files.write module, even a read action is checked under files.write.
    assertEquals("files.write", policy.authorize(call("files.write", "read", "{}")).permission());
    assertEquals("clipboard.read", policy.authorize(call("clipboard", "readText", "{}")).permission());
    // The action, not the module name, decides the clipboard permission, so Copy on clipboard.read
    // maps to clipboard.write even with a capital C.
    assertEquals("clipboard.write", policy.authorize(call("clipboard.read", "Copy", "{}")).permission());
  }

  @Test
  void networkCallsFollowTheLawAndALawWithoutNetworkRulesAllows() throws Exception {
    Path root = RuntimeTestApps.install(store, "demo.app", List.of("network"),
        "{\"id\":\"law.demo\",\"version\":\"1.0.0\",\"title\":\"Law\",\"network\":{\"allowedOrigins\":[\"https://api.example.com\"]}}");
    MelsarenPermissionManager.forStore(store).grant(JvlInstalledAppRepository.load(root), "network", "~avery", "sync", false, "");
    MelsarenAppSession session = MelsarenAppSession.openFromStore(root, store);
    BridgeRouter router = session.defaultBridgeRouter(store.resolve("data"));
    BridgeRequest other = call("network", "fetch", "{\"url\":\"https://evil.example.org/x\"}");

    assertTrue(session.executeBridge(call("network", "fetch", "{\"url\":\"HTTPS://API.example.com/v1\"}"), router).ok());
    assertEquals("network.law_blocked", session.executeBridge(other, router).errorCode());
    // The blocked call is logged with its origin only, without the path.
    assertTrue(Files.readString(store.resolve("openlogs.jsonl")).contains("\"origin\":\"https://evil.example.org\""));

    // Rewriting law.json without a network section lets the same request through on the
    // already-open session, so the law is read again on later calls.
    Files.writeString(root.resolve("law.json"), LAW);
    assertTrue(session.executeBridge(other, router).ok());
  }
}
