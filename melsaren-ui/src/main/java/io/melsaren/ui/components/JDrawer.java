/*
 * Collects drawer settings through chained setters and turns them into one aside render node when
 * renderNode is called. Enum values become lowercase class and data attribute suffixes, each
 * boolean flag adds a class or a data attribute only when set, and the width goes into an inline
 * style. Children are kept as render nodes and placed inside a content div, or a slot takes their
 * place when none were added.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

/** Java builder for the Melsaren drawer web component. */
public final class JDrawer implements JvComponent {
    public enum Side { LEFT, RIGHT }
    public enum Behavior { DEFAULT, DESKTOP, MOBILE }
    public enum Mode { PUSH_PAGE, PUSH_ALL, ABOVE, AUTO }

    /**
     * Nodes are stored already rendered, so a component passed to child is captured as it was at
     * the time of that call.
     */
    private final List<RenderNode> children = new ArrayList<>();
    private Side side = Side.LEFT;
    private boolean mini = false;
    private boolean miniToOverlay = false;
    private boolean noMiniAnimation = false;
    /**
     * Default pixel widths and breakpoint; the setters write whatever value they are given
     * straight into the output.
     */
    private int width = 300;
    private int miniWidth = 57;
    private int breakpoint = 1023;
    private boolean showIfAbove = false;
    private Behavior behavior = Behavior.DEFAULT;
    private Mode mode = Mode.PUSH_PAGE;
    private boolean bordered = false;
    private boolean elevated = false;
    private boolean overlay = false;
    private boolean persistent = false;
    private boolean noSwipeOpen = false;
    private boolean noSwipeClose = false;
    private boolean noSwipeBackdrop = false;
    private boolean dark = false;

    private JDrawer() {}

    public static JDrawer create() { return new JDrawer(); }

    public JDrawer side(Side s)                      { side = s; return this; }
    public JDrawer mini(boolean m)                   { mini = m; return this; }
    public JDrawer miniToOverlay(boolean m)          { miniToOverlay = m; return this; }
    /**
     * The no-argument forms each set their flag to true.
     */
    public JDrawer miniToOverlay()                   { return miniToOverlay(true); }
    public JDrawer noMiniAnimation(boolean n)        { noMiniAnimation = n; return this; }
    public JDrawer noMiniAnimation()                 { return noMiniAnimation(true); }
    public JDrawer width(int w)                      { width = w; return this; }
    public JDrawer miniWidth(int w)                  { miniWidth = w; return this; }
    public JDrawer breakpoint(int b)                 { breakpoint = b; return this; }
    public JDrawer showIfAbove(boolean s)            { showIfAbove = s; return this; }
    public JDrawer showIfAbove()                     { return showIfAbove(true); }
    public JDrawer behavior(Behavior b)              { behavior = b; return this; }
    public JDrawer mode(Mode m)                      { mode = m; return this; }
    /**
     * Shortcuts that each set one Mode value; a later call replaces an earlier one.
     */
    public JDrawer pushPage()                        { return mode(Mode.PUSH_PAGE); }
    public JDrawer pushAll()                         { return mode(Mode.PUSH_ALL); }
    public JDrawer above()                           { return mode(Mode.ABOVE); }
    public JDrawer autoMode()                         { return mode(Mode.AUTO); }
    public JDrawer bordered(boolean b)               { bordered = b; return this; }
    public JDrawer bordered()                        { return bordered(true); }
    public JDrawer elevated(boolean e)               { elevated = e; return this; }
    public JDrawer elevated()                         { return elevated(true); }
    public JDrawer overlay(boolean o)                { overlay = o; return this; }
    public JDrawer overlay()                          { return overlay(true); }
    public JDrawer persistent(boolean p)             { persistent = p; return this; }
    public JDrawer persistent()                      { return persistent(true); }
    public JDrawer noSwipeOpen(boolean n)            { noSwipeOpen = n; return this; }
    public JDrawer noSwipeOpen()                     { return noSwipeOpen(true); }
    public JDrawer noSwipeClose(boolean n)           { noSwipeClose = n; return this; }
    public JDrawer noSwipeClose()                     { return noSwipeClose(true); }
    public JDrawer noSwipeBackdrop(boolean n)        { noSwipeBackdrop = n; return this; }
    public JDrawer noSwipeBackdrop()                  { return noSwipeBackdrop(true); }
    public JDrawer dark(boolean d)                   { dark = d; return this; }
    public JDrawer dark()                             { return dark(true); }

    public JDrawer child(JvComponent child)          { children.add(child.renderNode()); return this; }
    public JDrawer child(RenderNode child)           { children.add(child); return this; }

    @Override
    public RenderNode renderNode() {
        // Mini width applies only when mini is on and miniToOverlay is off: with the defaults,
        // mini alone gives 57px, mini plus miniToOverlay gives 300px, and without mini the width
        // is 300px.
        final int actualWidth = (mini && !miniToOverlay) ? miniWidth : width;

        // Enum names map to attribute values by lowercasing, and the mode also swaps underscores
        // for hyphens, so PUSH_PAGE becomes push-page and side RIGHT yields the class
        // j-drawer--right. aria-hidden always starts as false.
        RenderNode aside = RenderNode.element("aside")
                .css("j-drawer")
                .css("j-drawer--" + side.name().toLowerCase())
                .attr("style", "width:" + actualWidth + "px")
                .attr("aria-hidden", "false")
                .attr("data-breakpoint", String.valueOf(breakpoint))
                .attr("data-behavior", behavior.name().toLowerCase())
                .attr("data-drawer-mode", mode.name().toLowerCase().replace('_', '-'));
        // The mode also becomes a class, for example j-drawer--push-all, alongside its
        // data-drawer-mode attribute.
        aside.css("j-drawer--" + mode.name().toLowerCase().replace('_', '-'));
        if (mini) aside.css("j-drawer--mini");
        if (miniToOverlay) aside.css("j-drawer--mini-overlay");
        if (noMiniAnimation) aside.css("j-drawer--no-mini-animate");
        if (bordered) aside.css("j-drawer--bordered");
        if (elevated) aside.css("j-drawer--elevated");
        // Overlay adds two classes through one space-separated string, as the other multi-class
        // calls here do.
        if (overlay) aside.css("j-drawer--overlay j-drawer--on-top");
        // Behavioural flags are rendered as data attributes set to "true" and are left off
        // entirely when false, rather than being written as "false".
        if (persistent) aside.attr("data-persistent", "true");
        if (noSwipeOpen) aside.attr("data-no-swipe-open", "true");
        if (noSwipeClose) aside.attr("data-no-swipe-close", "true");
        if (noSwipeBackdrop) aside.attr("data-no-swipe-backdrop", "true");
        if (showIfAbove) aside.attr("data-show-if-above", "true");
        if (dark) aside.css("j-drawer--dark");

        RenderNode content = RenderNode.element("div").css("j-drawer__content");
        // With no children, a slot element takes their place so content can be slotted in from the
        // page that hosts the drawer.
        if (children.isEmpty()) {
            content.child(RenderNode.element("slot"));
        } else {
            for (RenderNode child : children) content.child(child);
        }
        aside.child(content);
        return aside;
    }
}
