package io.melsaren.runtime.app;

import io.melsaren.runtime.audit.MelsarenClipboardAuditBridge;
import io.melsaren.runtime.audit.MelsarenDeviceStatusBridge;
import io.melsaren.runtime.audit.MelsarenNetworkAuditBridge;
import io.melsaren.runtime.audit.MelsarenNotificationAuditBridge;
import io.melsaren.runtime.audit.MelsarenSensitiveFileAuditBridge;
import io.melsaren.runtime.bridge.BridgeDecision;
import io.melsaren.runtime.bridge.BridgePermissionPolicy;
import io.melsaren.runtime.bridge.BridgePromptDecision;
import io.melsaren.runtime.bridge.BridgeRateLimitDecision;
import io.melsaren.runtime.bridge.BridgeRateLimiter;
import io.melsaren.runtime.bridge.BridgeRequest;
import io.melsaren.runtime.bridge.BridgeResponse;
import io.melsaren.runtime.bridge.BridgeRouter;
import io.melsaren.runtime.bridge.BridgeUserPromptPolicy;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;
import io.melsaren.runtime.packages.JvlInstalledApp;
import io.melsaren.runtime.packages.JvlInstalledAppRepository;
import io.melsaren.runtime.permissions.MelsarenPermissionManager;
import io.melsaren.runtime.storage.MelsarenLocalDatabase;
import io.melsaren.runtime.storage.MelsarenLocalDatabaseBridge;
import io.melsaren.runtime.storage.MelsarenSecureLocalDatabase;
import io.melsaren.runtime.storage.MelsarenSecureLocalDatabaseBridge;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MelsarenAppSession {
  private final JvlInstalledApp app;
  private final MelsarenUrlResolver urls;
  private final BridgePermissionPolicy bridgePolicy;
  private final OpenLogWriter openLogs;
  /**
   * Starts at CREATED and changes only through the lifecycle methods below, each of which checks
   * the current value first.
   */
  private MelsarenAppState state = MelsarenAppState.CREATED;

  /**
   * A null writer becomes a no-op writer, so log() appends without null checks; the bridge policy
   * combines the permissions the package declares with those granted to it.
   */
  private MelsarenAppSession(JvlInstalledApp app, Collection<String> grantedPermissions, OpenLogWriter openLogs) {
    this.app = app;
    this.urls = new MelsarenUrlResolver(app);
    this.bridgePolicy = BridgePermissionPolicy.forApp(app.packageInfo().permissions(), grantedPermissions);
    this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
  }

  /**
   * Overloads without a writer use a no-op writer, so their lifecycle and bridge events are
   * discarded.
   */
  public static MelsarenAppSession open(Path installRoot, Collection<String> grantedPermissions) {
    return new MelsarenAppSession(JvlInstalledAppRepository.load(installRoot), grantedPermissions, OpenLogWriter.noop());
  }

  public static MelsarenAppSession open(Path installRoot, Collection<String> grantedPermissions, OpenLogWriter openLogs) {
    return new MelsarenAppSession(JvlInstalledAppRepository.load(installRoot), grantedPermissions, openLogs);
  }

  public static MelsarenAppSession open(Path installRoot, Collection<String> grantedPermissions, Path openLogsFile) {
    return open(installRoot, grantedPermissions, OpenLogWriter.to(openLogsFile));
  }

  /**
   * The app is loaded first because the manager looks up granted permissions for that loaded app.
   */
  public static MelsarenAppSession open(Path installRoot, MelsarenPermissionManager permissions) {
    JvlInstalledApp app = JvlInstalledAppRepository.load(installRoot);
    return new MelsarenAppSession(app, permissions.grantedPermissions(app), OpenLogWriter.noop());
  }

  public static MelsarenAppSession open(Path installRoot, MelsarenPermissionManager permissions, OpenLogWriter openLogs) {
    JvlInstalledApp app = JvlInstalledAppRepository.load(installRoot);
    return new MelsarenAppSession(app, permissions.grantedPermissions(app), openLogs);
  }

  /**
   * One store directory serves both the permission grants and the openlogs.jsonl event file.
   */
  public static MelsarenAppSession openFromStore(Path installRoot, Path store) {
    return open(installRoot, MelsarenPermissionManager.forStore(store), OpenLogWriter.to(store.resolve("openlogs.jsonl")));
  }

  public JvlInstalledApp app() {
    return app;
  }

  public MelsarenAppState state() {
    return state;
  }

  public MelsarenResolvedUrl resolve(URI uri) {
    return urls.resolve(uri);
  }

  /**
   * A request naming another app is denied with an empty permission, so executeBridge logs
   * bridge.call.denied for it but not permission.denied.
   */
  public BridgeDecision authorize(BridgeRequest request) {
    if (!app.appId().equals(request.appId())) {
      return BridgeDecision.denied("bridge.app_mismatch", "Bridge request app id does not match the active session.", "");
    }
    return bridgePolicy.authorize(request);
  }

  public BridgeDecision authorizeBridgeUrl(URI bridgeUri, String requestId, String action, String argsJson, String tps) {
    String module = urls.bridgeModule(bridgeUri);
    return authorize(new BridgeRequest(requestId, app.appId(), module, action, argsJson, tps));
  }

  /**
   * Builds new bridge instances on each call; several module names share one instance, so files,
   * files.read and files.write all reach the same file audit bridge. Both databases sit under
   * dataRoot, keyed by the app id.
   */
  public BridgeRouter defaultBridgeRouter(Path dataRoot) {
    MelsarenSensitiveFileAuditBridge fileAudit = new MelsarenSensitiveFileAuditBridge(openLogs);
    MelsarenDeviceStatusBridge deviceStatus = new MelsarenDeviceStatusBridge(openLogs);
    MelsarenClipboardAuditBridge clipboard = new MelsarenClipboardAuditBridge(openLogs);
    MelsarenNotificationAuditBridge notifications = new MelsarenNotificationAuditBridge(openLogs);
    return BridgeRouter.empty()
      .register("storage.local", new MelsarenLocalDatabaseBridge(MelsarenLocalDatabase.at(dataRoot, app.appId()), openLogs))
      .register("storage.secure", new MelsarenSecureLocalDatabaseBridge(MelsarenSecureLocalDatabase.at(dataRoot, app.appId(), openLogs), openLogs))
      .register("network", new MelsarenNetworkAuditBridge(openLogs))
      .register("files", fileAudit)
      .register("files.read", fileAudit)
      .register("files.write", fileAudit)
      .register("device", deviceStatus)
      .register("battery", deviceStatus)
      .register("notifications", notifications)
      .register("clipboard", clipboard)
      .register("clipboard.read", clipboard)
      .register("clipboard.write", clipboard);
  }

  /**
   * Allowed from any state but DESTROYED, including STOPPED and CRASHED.
   */
  public void start(String actor, String tps) {
    requireNotDestroyed("start");
    state = MelsarenAppState.STARTED;
    log("app.opened", "", tps, actor, "started", "{}");
  }

  /**
   * Only STARTED can pause; any other state, DESTROYED included, throws.
   */
  public void pause(String actor, String tps) {
    requireState("pause", MelsarenAppState.STARTED);
    state = MelsarenAppState.PAUSED;
    log("app.paused", "", tps, actor, "paused", "{}");
  }

  public void resume(String actor, String tps) {
    requireState("resume", MelsarenAppState.PAUSED);
    state = MelsarenAppState.STARTED;
    log("app.resumed", "", tps, actor, "resumed", "{}");
  }

  /**
   * Accepted from STARTED, PAUSED or CRASHED; from CREATED or STOPPED it throws.
   */
  public void stop(String actor, String tps) {
    requireAnyState("stop", MelsarenAppState.STARTED, MelsarenAppState.PAUSED, MelsarenAppState.CRASHED);
    state = MelsarenAppState.STOPPED;
    log("app.stopped", "", tps, actor, "stopped", "{}");
  }

  /**
   * A second destroy throws, as does every later transition.
   */
  public void destroy(String actor, String tps) {
    requireNotDestroyed("destroy");
    state = MelsarenAppState.DESTROYED;
    log("app.destroyed", "", tps, actor, "destroyed", "{}");
  }

  /**
   * Unlike resume, reload goes straight to STARTED from any state except DESTROYED.
   */
  public void reload(String actor, String tps) {
    requireNotDestroyed("reload");
    state = MelsarenAppState.STARTED;
    log("app.reloaded", "", tps, actor, "reloaded", "{}");
  }

  /**
   * The message goes into the event details, so it reaches the open log and is not rethrown.
   */
  public void recordCrash(String message, String actor, String tps) {
    requireNotDestroyed("record crash");
    state = MelsarenAppState.CRASHED;
    log("crash.occurred", "", tps, actor, "crashed", OpenLogEvent.jsonDetails("message", message));
  }

  /**
   * Leaves the state unchanged; id, version and title come from law.json and are each empty when
   * the file is missing or lacks the key.
   */
  public void acceptLaw(String actor, String tps) {
    requireNotDestroyed("accept law");
    String law = readLaw();
    log("law.accepted", "", tps, actor, "accepted", OpenLogEvent.jsonDetails(
      "lawId", jsonString(law, "id"),
      "lawVersion", jsonString(law, "version"),
      "lawTitle", jsonString(law, "title")
    ));
  }

  public BridgeResponse executeBridge(BridgeRequest request, BridgeRouter router) {
    return executeBridge(request, router, BridgeUserPromptPolicy.none(), BridgeRateLimiter.unlimited());
  }

  /**
   * Each gate that rejects logs its own event type and returns an error response, so the later
   * gates and the router never see that request.
   */
  public BridgeResponse executeBridge(BridgeRequest request, BridgeRouter router, BridgeUserPromptPolicy promptPolicy, BridgeRateLimiter rateLimiter) {
    requireNotDestroyed("execute bridge call");
    BridgeDecision decision = authorize(request);
    String details = OpenLogEvent.jsonDetails("requestId", request.id(), "module", request.module(), "action", request.action(), "decision", decision.code());
    if (!decision.allowed()) {
      // Every denial logs bridge.call.denied; a second permission.denied event follows only when
      // the decision names a permission.
      log("bridge.call.denied", decision.permission(), request.tps(), "", decision.code(), details);
      if (!decision.permission().isBlank()) {
        log("permission.denied", decision.permission(), request.tps(), "", decision.code(), details);
      }
      return BridgeResponse.error(request.id(), decision.code(), decision.message());
    }
    // Runs only after authorization succeeded, so a denied network call never causes law.json to
    // be read.
    MelsarenNetworkLawDecision networkLaw = networkLawDecision(request);
    if (!networkLaw.allowed()) {
      log("network.law.blocked", decision.permission(), request.tps(), "", "network.law_blocked", OpenLogEvent.jsonDetails(
        "requestId", request.id(),
        "module", request.module(),
        "action", request.action(),
        "url", networkLaw.url(),
        "origin", networkLaw.origin()
      ));
      return BridgeResponse.error(request.id(), "network.law_blocked", "Network origin is not allowed by this app Law.");
    }
    // A null prompt policy or rate limiter falls back to one that allows everything, matching the
    // two-argument overload.
    BridgeUserPromptPolicy prompts = promptPolicy == null ? BridgeUserPromptPolicy.none() : promptPolicy;
    BridgePromptDecision prompt = prompts.evaluate(request);
    if (!prompt.allowed()) {
      log("bridge.prompt.required", decision.permission(), request.tps(), "", prompt.code(), OpenLogEvent.jsonDetails("requestId", request.id(), "module", request.module(), "action", request.action(), "promptId", prompt.promptId()));
      return BridgeResponse.error(request.id(), prompt.code(), prompt.message());
    }
    // Reached only after the prompt check passed, so calls rejected earlier are never offered to
    // the limiter.
    BridgeRateLimiter limiter = rateLimiter == null ? BridgeRateLimiter.unlimited() : rateLimiter;
    BridgeRateLimitDecision rate = limiter.allow(request);
    if (!rate.allowed()) {
      log("bridge.rate.limited", decision.permission(), request.tps(), "", rate.code(), OpenLogEvent.jsonDetails(
        "requestId", request.id(),
        "module", request.module(),
        "action", request.action(),
        "retryAfterMillis", String.valueOf(rate.retryAfterMillis())
      ));
      return BridgeResponse.error(request.id(), rate.code(), rate.message());
    }
    BridgeResponse response = router.dispatch(request);
    // Pending is tested first, so a pending response is logged as pending whatever ok() returns;
    // the result field is "ok" only when ok() is true, otherwise the error code.
    String eventType = response.pending() ? "bridge.call.pending" : response.ok() ? "bridge.call.executed" : "bridge.call.failed";
    log(eventType, decision.permission(), request.tps(), "", response.ok() ? "ok" : response.errorCode(), details);
    return response;
  }

  public BridgeResponse executeBridgeJson(String requestJson, BridgeRouter router) {
    return executeBridge(BridgeRequest.fromJson(app.appId(), requestJson), router);
  }

  /**
   * Only the network module is checked, and law.json is read again on every network call, so an
   * edited Law applies without reopening the session.
   */
  private MelsarenNetworkLawDecision networkLawDecision(BridgeRequest request) {
    if (!"network".equals(request.module())) {
      return MelsarenNetworkLawDecision.allow();
    }
    return MelsarenLawNetworkPolicy.fromLaw(readLaw()).decide(request.argsJson());
  }

  private void log(String type, String permission, String tps, String actor, String result, String detailsJson) {
    openLogs.append(OpenLogEvent.create(type, app.appId(), permission, tps, actor, result, detailsJson));
  }

  /**
   * A missing or unreadable law.json is treated as the empty object "{}".
   */
  private String readLaw() {
    Path law = app.installRoot().resolve("law.json");
    try {
      return Files.readString(law, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "{}";
    }
  }

  // Extracts the first string value for the given key with a regex and unescapes common sequences.
  private static String jsonString(String json, String key) {
    // Pattern.quote keeps the key literal, and the value group accepts escaped characters so an
    // escaped quote does not end it. For {"title": " Hi\tthere "} and key title, the result is Hi,
    // a tab, there, with the outer spaces trimmed; null json or a missing key yields an empty
    // string.
    Matcher matcher = Pattern
      .compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"")
      .matcher(json == null ? "" : json);
    return matcher.find() ? matcher.group(1)
      .replace("\\\"", "\"")
      .replace("\\\\", "\\")
      .replace("\\n", "\n")
      .replace("\\r", "\r")
      .replace("\\t", "\t")
      .trim() : "";
  }

  private void requireNotDestroyed(String action) {
    if (state == MelsarenAppState.DESTROYED) {
      throw new IllegalStateException("Cannot " + action + " after session is destroyed.");
    }
  }

  private void requireState(String action, MelsarenAppState required) {
    if (state != required) {
      throw new IllegalStateException("Cannot " + action + " while app session is " + state + ".");
    }
  }

  /**
   * Used where several source states are legal; the message reports the current state.
   */
  private void requireAnyState(String action, MelsarenAppState... allowed) {
    if (Arrays.asList(allowed).contains(state)) {
      return;
    }
    throw new IllegalStateException("Cannot " + action + " while app session is " + state + ".");
  }
}
