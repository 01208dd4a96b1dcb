/*
 * Binds one container to one session, which must belong to the same app id, and answers the
 * WebView's navigation and resource questions through them. Navigations go to the container's
 * decideNavigation, and resource requests go to the content rules held in the container's policy.
 * Each decision is written to the open logs before it is returned. When no log writer is passed, a
 * no-op writer takes its place, so logging calls need no null checks.
 */
package io.melsaren.runtime.webview;

import io.melsaren.runtime.app.MelsarenAppSession;
import io.melsaren.runtime.openlogs.OpenLogEvent;
import io.melsaren.runtime.openlogs.OpenLogWriter;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;

/**
 * Pure Java companion for the Android WebViewClient bridge.
 *
 * <p>Decides navigations and resource requests through the container's policy
 * and writes each decision to the open logs.</p>
 */
public final class MelsarenRuntimeWebViewClient {
    private final MelsarenWebViewContainer container;
    private final MelsarenAppSession session;
    private final OpenLogWriter openLogs;

    private MelsarenRuntimeWebViewClient(MelsarenWebViewContainer container, MelsarenAppSession session,
            OpenLogWriter openLogs) {
        this.container = Objects.requireNonNull(container, "container");
        this.session = Objects.requireNonNull(session, "session");
        this.openLogs = openLogs == null ? OpenLogWriter.noop() : openLogs;
        // Rejects pairing a container with a session from another app, whose events would
        // otherwise be logged under the wrong app id.
        if (!container.appId().equals(session.app().appId())) {
            throw new IllegalArgumentException("Container app id does not match session app id.");
        }
    }

    public static MelsarenRuntimeWebViewClient forSession(MelsarenAndroidRuntimeActivity activity,
            MelsarenAppSession session, OpenLogWriter openLogs) {
        Objects.requireNonNull(activity, "activity");
        // containerFor creates and registers a container for the session if the activity has none
        // yet.
        return new MelsarenRuntimeWebViewClient(activity.containerFor(session), session, openLogs);
    }

    public static MelsarenRuntimeWebViewClient forContainer(MelsarenWebViewContainer container,
            MelsarenAppSession session, OpenLogWriter openLogs) {
        return new MelsarenRuntimeWebViewClient(container, session, openLogs);
    }

    public MelsarenWebViewContainer container() {
        return container;
    }

    public MelsarenNavigationDecision handleNavigation(URI uri) {
        // Blank actor and TPS are passed through unchanged to the log event.
        return handleNavigation(uri, "", "");
    }

    public MelsarenNavigationDecision handleNavigation(URI uri, String actor, String tps) {
        MelsarenNavigationDecision decision = container.decideNavigation(uri, session);
        logNavigation(uri, decision, actor, tps);
        return decision;
    }

    /**
     * True means the WebView should not load the URL itself.
     */
    public boolean shouldOverrideUrlLoading(URI uri) {
        return shouldOverride(handleNavigation(uri));
    }

    public boolean shouldOverride(MelsarenNavigationDecision decision) {
        Objects.requireNonNull(decision, "decision");
        // The switch has no default, so adding a value to MelsarenNavigationAction stops this from
        // compiling until the new case is placed. Bridge dispatches are intercepted like blocks,
        // but their decision still reports allowed.
        return switch (decision.action()) {
            case LOAD_APP, LOAD_ASSET, LOAD_ANDROID_ASSET, LOAD_DEVELOPMENT_ORIGIN -> false;
            case DISPATCH_BRIDGE, BLOCK -> true;
        };
    }

    public MelsarenCspDecision handleResourceRequest(MelsarenCspResourceKind kind, URI uri) {
        return handleResourceRequest(kind, uri, "", "");
    }

    public MelsarenCspDecision handleResourceRequest(MelsarenCspResourceKind kind, URI uri, String actor, String tps) {
        // Rules come from the container's own policy, so each container is judged by the policy it
        // was built with.
        MelsarenCspDecision decision = container.policy().contentSecurityRules().decide(kind, uri, session);
        logResource(kind, uri, decision, actor, tps);
        return decision;
    }

    /**
     * The outcome field holds the lowercased action, such as "load_app", while the details keep
     * the enum name. A null URI is logged as an empty string.
     */
    private void logNavigation(URI uri, MelsarenNavigationDecision decision, String actor, String tps) {
        openLogs.append(OpenLogEvent.create(
                decision.allowed() ? "navigation.allowed" : "navigation.blocked",
                session.app().appId(),
                "",
                tps,
                actor,
                decision.action().name().toLowerCase(Locale.ROOT),
                OpenLogEvent.jsonDetails(
                        "containerId", container.containerId(),
                        "url", uri == null ? "" : uri.toString(),
                        "action", decision.action().name(),
                        "reason", decision.reason()
                )
        ));
    }

    /**
     * The outcome field here is simply "allowed" or "blocked". A null kind or URI is logged as an
     * empty string, so a blocked request with missing inputs still produces an event.
     */
    private void logResource(MelsarenCspResourceKind kind, URI uri, MelsarenCspDecision decision, String actor,
            String tps) {
        openLogs.append(OpenLogEvent.create(
                decision.allowed() ? "resource.allowed" : "resource.blocked",
                session.app().appId(),
                "",
                tps,
                actor,
                decision.allowed() ? "allowed" : "blocked",
                OpenLogEvent.jsonDetails(
                        "containerId", container.containerId(),
                        "kind", kind == null ? "" : kind.name(),
                        "url", uri == null ? "" : uri.toString(),
                        "reason", decision.reason()
                )
        ));
    }
}
