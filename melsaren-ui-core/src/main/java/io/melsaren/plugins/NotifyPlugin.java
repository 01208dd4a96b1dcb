/*
 * Collects notification requests in memory until a caller drains them: each level helper queues a
 * NotifyOptions with its own timeout and the position "bottom-right", and drainPending returns the
 * batch and empties the queue.
 */
package io.melsaren.plugins;

import io.melsaren.core.Capability;
import io.melsaren.core.Composables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Capability("notifications")
public final class NotifyPlugin implements MelsarenPlugin, Composables.NotifyHandle {
    public enum Level { SUCCESS, ERROR, WARNING, INFO }
    public record NotifyOptions(String message, Level level, int timeout, String position) {}
    private final List<NotifyOptions> pending = new ArrayList<>();
    public String pluginName() { return "notify"; }
    public void success(String m) { queue(m, Level.SUCCESS, 3000); }
    public void error(String m) { queue(m, Level.ERROR, 5000); }
    public void warning(String m) { queue(m, Level.WARNING, 4000); }
    public void info(String m) { queue(m, Level.INFO, 3000); }
    public void notify(String message, Level level, int timeoutMs) { queue(message, level, timeoutMs); }
    private void queue(String m, Level l, int ms) { pending.add(new NotifyOptions(m, l, ms, "bottom-right")); }
    /**
     * Copying before clearing keeps the returned read-only list intact; draining an empty queue
     * returns an empty list.
     */
    public List<NotifyOptions> drainPending() { var copy = new ArrayList<>(pending); pending.clear(); return Collections.unmodifiableList(copy); }
}
