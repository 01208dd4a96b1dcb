/*
 * Holds the event type names as dot-separated strings whose first segment, such as signal or
 * route, is the prefix DevToolsDebugReport filters on when it splits events into per-category
 * report entries. Types ending in .failed or .denied, here EFFECT_FAILED, PLUGIN_FAILED and
 * PERMISSION_DENIED, also match its error predicate, so those events appear in both their category
 * entry and the errors entry.
 */
package io.melsaren.devtools;

public final class DevToolsEventTypes {
    public static final String SIGNAL_CREATED = "signal.created";
    public static final String SIGNAL_READ = "signal.read";
    public static final String SIGNAL_UPDATED = "signal.updated";
    public static final String COMPUTED_CREATED = "computed.created";
    public static final String COMPUTED_EVALUATED = "computed.evaluated";
    public static final String COMPUTED_INVALIDATED = "computed.invalidated";
    public static final String EFFECT_CREATED = "effect.created";
    public static final String EFFECT_STARTED = "effect.started";
    public static final String EFFECT_FINISHED = "effect.finished";
    public static final String EFFECT_FAILED = "effect.failed";
    public static final String COMPONENT_CREATED = "component.created";
    public static final String COMPONENT_MOUNTED = "component.mounted";
    public static final String COMPONENT_RENDERED = "component.rendered";
    public static final String COMPONENT_UPDATED = "component.updated";
    public static final String COMPONENT_UNMOUNTED = "component.unmounted";
    public static final String ROUTE_CHANGED = "route.changed";
    public static final String PLUGIN_CALLED = "plugin.called";
    public static final String PLUGIN_RESOLVED = "plugin.resolved";
    public static final String PLUGIN_FAILED = "plugin.failed";
    public static final String PERMISSION_REQUESTED = "permission.requested";
    public static final String PERMISSION_GRANTED = "permission.granted";
    public static final String PERMISSION_DENIED = "permission.denied";
    public static final String BUILD_METRIC = "build.metric";
    public static final String PERFORMANCE_MARK = "performance.mark";

    /**
     * The private constructor blocks instantiation from outside the class.
     */
    private DevToolsEventTypes() {
    }
}
