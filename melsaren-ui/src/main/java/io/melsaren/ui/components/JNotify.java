/*
 * Describes a toast-style notification that can be output in two ways. `toMap()` gives a key/value
 * payload of type "notify", and `renderNode()` gives an alert `div` with an icon and a message.
 * The static factories preset a level and a matching icon, while `create` keeps the `INFO` level
 * and no icon.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.Map;

public final class JNotify implements JvComponent {
    public enum Level {SUCCESS, ERROR, WARNING, INFO}

    private final String message;
    private Level level = Level.INFO;
    /**
     * Written to `data-timeout` and to the map as a number of milliseconds. The default is 3000.
     */
    private int timeout = 3000;
    private String position = "bottom-right";
    private String icon = "";

    private JNotify(String message) {
        this.message = message;
    }

    public static JNotify success(String msg) {
        // The icon is set here at creation, so a later `level(...)` call changes the styling but
        // keeps this icon.
        return new JNotify(msg).level(Level.SUCCESS).icon("check_circle");
    }

    public static JNotify error(String msg) {
        return new JNotify(msg).level(Level.ERROR).icon("error");
    }

    public static JNotify warning(String msg) {
        return new JNotify(msg).level(Level.WARNING).icon("warning");
    }

    public static JNotify info(String msg) {
        return new JNotify(msg).level(Level.INFO).icon("info");
    }

    public static JNotify create(String msg) {
        return new JNotify(msg);
    }

    public JNotify level(Level l) {
        this.level = l;
        return this;
    }

    public JNotify timeout(int ms) {
        this.timeout = ms;
        return this;
    }

    public JNotify position(String p) {
        this.position = p;
        return this;
    }

    public JNotify icon(String i) {
        this.icon = i;
        return this;
    }

    /**
     * The icon is not part of the payload. `Map.of` throws `NullPointerException` if the message
     * or position is null, and the returned map is immutable.
     */
    public Map<String, Object> toMap() {
        return java.util.Map.of(
                "type", "notify",
                "level", level.name().toLowerCase(),
                "message", message,
                "timeout", timeout,
                "position", position
        );
    }

    @Override
    public RenderNode renderNode() {
        // The enum name is lowercased for the modifier class, so `SUCCESS` gives
        // "j-notify--success".
        String levelCss = level.name().toLowerCase();
        RenderNode n = RenderNode.element("div")
                .css("j-notify")
                .css("j-notify--" + levelCss)
                .attr("data-timeout", String.valueOf(timeout))
                .attr("data-position", position)
                .attr("role", "alert")
                .attr("aria-live", "polite");
        // A notification built with `create(msg)` keeps an empty icon, so only the message span is
        // emitted.
        if (!icon.isEmpty()) {
            n.child(RenderNode.element("span")
                    .css("j-notify__icon material-symbols-rounded")
                    .textChild(icon));
        }
        n.child(RenderNode.element("span")
                .css("j-notify__message")
                .textChild(message));
        return n;
    }
}
