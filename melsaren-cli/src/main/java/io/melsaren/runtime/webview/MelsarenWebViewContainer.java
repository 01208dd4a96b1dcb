/*
 * Builds and validates a record for one WebView container tied to an app's session. Every text
 * component is checked and trimmed in the compact constructor, and the host settings always come
 * from the policy. forSession takes the app id, version and start URI from a session.
 * decideNavigation first checks that the session belongs to this container's app, then hands the
 * URI to the policy.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Pattern;

/** A WebView container bound to exactly one runtime app session. */
public record MelsarenWebViewContainer(
    String containerId,
    String appId,
    String appVersion,
    URI startUri,
    String bridgeName,
    MelsarenWebViewPolicy policy,
    MelsarenWebViewHostSettings settings) {
  /**
   * Container ids are limited to letters, digits and the characters _ . : - so they can appear in
   * URLs and logs unescaped; the pattern is matched against the trimmed value.
   */
  private static final Pattern SAFE_CONTAINER_ID = Pattern.compile("[A-Za-z0-9_.:-]+");
  private static final Pattern JAVASCRIPT_IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

  /** Creates a container; the host settings always come from the policy, not the argument. */
  public MelsarenWebViewContainer {
    // Each text component is replaced by its trimmed form from requireNonBlank, so " demo " is
    // stored as "demo"; null or blank input throws IllegalArgumentException.
    containerId = requireContainerId(containerId);
    appId = requireNonBlank(appId, "appId");
    appVersion = requireNonBlank(appVersion, "appVersion");
    startUri = Objects.requireNonNull(startUri, "startUri");
    bridgeName = requireBridgeName(bridgeName);
    policy = Objects.requireNonNull(policy, "policy");
    // The settings argument is overwritten here, so a container's settings equal policy.settings()
    // whichever constructor is used.
    settings = policy.settings();

    if (!"melsaren".equals(startUri.getScheme()) || !"app".equals(startUri.getHost())) {
      throw new IllegalArgumentException("startUri must target melsaren://app/");
    }
  }

  /** Creates a packaged-app container using the supplied policy's host settings. */
  public MelsarenWebViewContainer(
      String containerId,
      String appId,
      String appVersion,
      URI startUri,
      String bridgeName,
      MelsarenWebViewPolicy policy) {
    this(containerId, appId, appVersion, startUri, bridgeName, policy, policy.settings());
  }

  /** Creates a container whose entry URI lives under the supplied session's application id. */
  public static MelsarenWebViewContainer forSession(
      String containerId, MelsarenAppSession session, MelsarenWebViewPolicy policy, String bridgeName) {
    Objects.requireNonNull(session, "session");
    return new MelsarenWebViewContainer(
        containerId,
        session.app().appId(),
        session.app().version(),
        startUri(session),
        bridgeName,
        policy);
  }

  /** Applies the container invariant before delegating to the navigation policy. */
  public MelsarenNavigationDecision decideNavigation(URI uri, MelsarenAppSession session) {
    Objects.requireNonNull(session, "session");
    // A session for a different app is blocked here without consulting the policy, so one
    // container never navigates inside another app's id.
    if (!appId.equals(session.app().appId())) {
      return MelsarenNavigationDecision.block("navigation.session_container_mismatch");
    }
    return policy.decideNavigation(uri, session);
  }

  private static URI startUri(MelsarenAppSession session) {
    String entry = session.app().entry();
    String relative = entry.startsWith("app/") ? entry.substring("app/".length()) : entry;
    if (relative.isBlank()) {
      relative = "index.html";
    }
    // Rejects absolute paths and any .. substring, including names like a..b, so the relative path
    // cannot climb out of the /appId/ directory.
    if (relative.startsWith("/") || relative.contains("..")) {
      throw new IllegalArgumentException("Unsafe app entry path: " + entry);
    }

    try {
      // The multi-argument URI constructor quotes illegal characters in the path; a
      // URISyntaxException is rewrapped as IllegalArgumentException to match the other validation
      // failures.
      return new URI("melsaren", "app", "/" + session.app().appId() + "/" + relative, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid app entry URI for " + session.app().appId(), e);
    }
  }

  private static String requireContainerId(String value) {
    String text = requireNonBlank(value, "containerId");
    if (!SAFE_CONTAINER_ID.matcher(text).matches()) {
      throw new IllegalArgumentException("containerId must be URL/log safe");
    }
    return text;
  }

  private static String requireBridgeName(String value) {
    String text = requireNonBlank(value, "bridgeName");
    if (!JAVASCRIPT_IDENTIFIER.matcher(text).matches()) {
      throw new IllegalArgumentException("bridgeName must be a JavaScript identifier");
    }
    return text;
  }

  private static String requireNonBlank(String value, String label) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(label + " is required");
    }
    return value.trim();
  }
}
