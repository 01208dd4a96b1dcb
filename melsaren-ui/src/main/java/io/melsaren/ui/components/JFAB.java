/*
 * Renders a floating action button: a root div with a trigger button and, only when actions were
 * added, a menu panel of rendered actions. The trigger holds two stacked icon spans, the normal
 * icon and the active icon, plus an optional visible label. Direction and alignment enums become
 * lowercase class suffixes, and the panel starts closed and hidden from assistive technology.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Java builder for a Melsaren floating action button component. */
public final class JFAB implements JvComponent {
    /**
     * Lowercased into class suffixes: direction DOWN gives j-fab__actions--down, and align LEFT
     * gives j-fab--align-left.
     */
    public enum Direction { UP, RIGHT, DOWN, LEFT }
    public enum ActionsAlign { LEFT, CENTER, RIGHT }

    private final String icon;
    private String activeIcon = "";
    private String color = "primary";
    private String label = "";
    private boolean mini = false;
    /**
     * Empty means no fixed positioning; any text adds j-fab--fixed and a data-position attribute
     * to the root, not to the button.
     */
    private String position = "";
    private Direction direction = Direction.RIGHT;
    private ActionsAlign actionsAlign = ActionsAlign.CENTER;
    private boolean persistent = false;
    /**
     * Actions are kept as builders and rendered only in renderNode, so changes made to them before
     * rendering are included.
     */
    private final List<JFabAction> actions = new ArrayList<>();

    private JFAB(String icon) { this.icon = icon; }

    public static JFAB create(String icon) { return new JFAB(icon); }
    /**
     * Same as create but with mini set, which adds j-fab--mini to the trigger.
     */
    public static JFAB mini(String icon) {
        JFAB f = new JFAB(icon);
        f.mini = true;
        return f;
    }

    public JFAB color(String c)                  { color = c; return this; }
    public JFAB label(String l)                  { label = l; return this; }
    public JFAB activeIcon(String i)             { activeIcon = i; return this; }
    public JFAB position(String p)               { position = p; return this; }
    public JFAB direction(Direction d)           { direction = d; return this; }
    public JFAB actionsAlign(ActionsAlign a)     { actionsAlign = a; return this; }
    public JFAB persistent(boolean p)            { persistent = p; return this; }
    public JFAB action(JFabAction a)             { actions.add(a); return this; }

    @Override
    public RenderNode renderNode() {
        String dir = direction.name().toLowerCase();
        String align = actionsAlign.name().toLowerCase();

        RenderNode root = RenderNode.element("div")
                .css("j-fab row inline justify-center")
                .css("j-fab--align-" + align)
                .attr("data-jv-component", "fab");
        if (persistent) root.attr("data-persistent", "true");

        // The color becomes a class suffix; the default gives j-fab--primary. The trigger starts
        // with aria-expanded false.
        RenderNode btn = RenderNode.element("j-button")
                .css("j-fab__trigger j-fab--" + color)
                .attr("type", "button")
                .attr("role", "button")
                .attr("tabindex", "0")
                .attr("aria-haspopup", "true")
                .attr("aria-expanded", "false");
        if (mini) btn.css("j-fab--mini");
        if (!position.isEmpty()) root.css("j-fab--fixed").attr("data-position", position);
        // A label serves twice: as the trigger's aria-label and as a visible label div appended
        // after the icons.
        if (!label.isEmpty()) btn.attr("aria-label", label);

        RenderNode iconHolder = RenderNode.element("div").css("j-fab__icon-holder");
        iconHolder.child(RenderNode.element("span")
                .css("j-fab__icon absolute-full")
                .child(io.melsaren.ui.icons.JIcon.of(icon).renderNode()));
        // With no active icon set, the main icon is reused, so both spans show the same glyph.
        String aIcon = activeIcon.isEmpty() ? icon : activeIcon;
        iconHolder.child(RenderNode.element("span")
                .css("j-fab__active-icon absolute-full")
                .attr("aria-hidden", "true")
                .child(io.melsaren.ui.icons.JIcon.of(aIcon).renderNode()));
        btn.child(iconHolder);

        if (!label.isEmpty()) {
            btn.child(RenderNode.element("div").css("j-fab__label").textChild(label));
        }
        root.child(btn);

        if (!actions.isEmpty()) {
            RenderNode panel = RenderNode.element("div")
                    .css("j-fab__actions flex no-wrap inline")
                    .css("j-fab__actions--" + dir)
                    .css("j-fab__actions--closed")
                    .attr("role", "menu")
                    .attr("aria-hidden", "true");
            for (JFabAction a : actions) panel.child(a.renderNode());
            root.child(panel);
        }
        return root;
    }
}
