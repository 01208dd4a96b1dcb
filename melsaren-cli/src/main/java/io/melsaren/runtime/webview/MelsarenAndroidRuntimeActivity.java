/*
 * Holds one activity's validated class name, bridge name and WebView policy, and hands out one
 * WebView container per app session. Sessions are matched by identity, so two distinct session
 * objects always get separate containers even if they compare equal. Container ids come from a
 * counter that only grows, so an id is not reused after its session is closed. The methods that
 * touch the map and list are synchronized, and containers() returns a snapshot rather than the
 * live list.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Companion Java model for the Android runtime Activity scaffold.
 *
 * <p>Keeps one WebView container per app session, along with the activity class
 * name, the JavaScript bridge name and the WebView policy.</p>
 */
public final class MelsarenAndroidRuntimeActivity {
    public static final String DEFAULT_ACTIVITY_CLASS_NAME = "MelsarenRuntimeActivity";
    public static final String DEFAULT_BRIDGE_NAME = "MelsarenNativeBridge";

    /**
     * Accepts dotted names such as "com.x.Main" but rejects a leading digit or an empty segment,
     * as in "1Main" or "a..b".
     */
    private static final Pattern JAVA_TYPE_NAME = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    /**
     * A single segment only, so "window.bridge" is rejected even though each part alone would
     * match.
     */
    private static final Pattern JAVASCRIPT_IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

    private final String activityClassName;
    private final String bridgeName;
    private final MelsarenWebViewPolicy policy;
    /**
     * Identity keys tie a container to the exact session object, not to whatever that session's
     * equals says.
     */
    private final IdentityHashMap<MelsarenAppSession, MelsarenWebViewContainer> containersBySession
            = new IdentityHashMap<>();
    /**
     * Keeps creation order for containers(), which the identity map does not preserve.
     */
    private final List<MelsarenWebViewContainer> containers = new ArrayList<>();
    /**
     * Starts at 1 and advances only when a new container is created, never on a lookup hit.
     */
    private int nextContainerId = 1;

    /**
     * Both names are trimmed by requireNonBlank before the pattern check, so " Main " is stored as
     * "Main".
     */
    private MelsarenAndroidRuntimeActivity(String activityClassName, String bridgeName, MelsarenWebViewPolicy policy) {
        this.activityClassName = requireJavaTypeName(activityClassName);
        this.bridgeName = requireJavaScriptIdentifier(bridgeName);
        this.policy = Objects.requireNonNull(policy, "policy");
    }

    public static MelsarenAndroidRuntimeActivity packagedApp() {
        return of(DEFAULT_ACTIVITY_CLASS_NAME, DEFAULT_BRIDGE_NAME, MelsarenWebViewPolicy.packagedApp());
    }

    public static MelsarenAndroidRuntimeActivity developerPreview(Collection<String> allowedOrigins) {
        return of(DEFAULT_ACTIVITY_CLASS_NAME, DEFAULT_BRIDGE_NAME,
                MelsarenWebViewPolicy.developerPreview(allowedOrigins));
    }

    public static MelsarenAndroidRuntimeActivity of(String activityClassName, String bridgeName,
            MelsarenWebViewPolicy policy) {
        return new MelsarenAndroidRuntimeActivity(activityClassName, bridgeName, policy);
    }

    public String activityClassName() {
        return activityClassName;
    }

    /**
     * A leading dot makes the name relative to the app package. "MelsarenRuntimeActivity" becomes
     * ".MelsarenRuntimeActivity", and "com.x.Main" is kept unchanged.
     */
    public String manifestActivityName() {
        return activityClassName.contains(".") ? activityClassName : "." + activityClassName;
    }

    public String bridgeName() {
        return bridgeName;
    }

    public MelsarenWebViewPolicy policy() {
        return policy;
    }

    public MelsarenWebViewHostSettings settings() {
        return policy.settings();
    }

    /**
     * Repeated calls for the same session return the same container. The first call on a fresh
     * activity builds "jvl-webview-1" and the next new session gets "jvl-webview-2".
     */
    public synchronized MelsarenWebViewContainer containerFor(MelsarenAppSession session) {
        Objects.requireNonNull(session, "session");
        MelsarenWebViewContainer existing = containersBySession.get(session);
        if (existing != null) {
            return existing;
        }
        MelsarenWebViewContainer container = MelsarenWebViewContainer.forSession(
                "jvl-webview-" + (nextContainerId++), session, policy, bridgeName);
        containersBySession.put(session, container);
        containers.add(container);
        return container;
    }

    /**
     * Returns false for a session that was never seen or is already closed. Calling containerFor
     * again after closing creates a new container with the next id.
     */
    public synchronized boolean closeSession(MelsarenAppSession session) {
        Objects.requireNonNull(session, "session");
        MelsarenWebViewContainer removed = containersBySession.remove(session);
        if (removed == null) {
            return false;
        }
        // The map and the list are updated together so containers() never lists a closed session's
        // container.
        containers.remove(removed);
        return true;
    }

    public synchronized List<MelsarenWebViewContainer> containers() {
        return List.copyOf(containers);
    }

    private static String requireJavaTypeName(String value) {
        String text = requireNonBlank(value, "activityClassName");
        if (!JAVA_TYPE_NAME.matcher(text).matches()) {
            throw new IllegalArgumentException("activityClassName must be a Java type name");
        }
        return text;
    }

    private static String requireJavaScriptIdentifier(String value) {
        String text = requireNonBlank(value, "bridgeName");
        if (!JAVASCRIPT_IDENTIFIER.matcher(text).matches()) {
            throw new IllegalArgumentException("bridgeName must be a JavaScript identifier");
        }
        return text;
    }

    /**
     * A null or blank value fails here with "<label> is required" before the pattern check can
     * report the format message.
     */
    private static String requireNonBlank(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return value.trim();
    }
}
