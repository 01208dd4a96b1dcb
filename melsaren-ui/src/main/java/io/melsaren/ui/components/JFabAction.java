/*
 * Renders one action for the floating action button menu as a j-button element with a menuitem
 * role, a color class, an icon span and an optional label. When a link target is set it adds href,
 * target and rel, and for route links it adds the router attributes through JComponentSupport. An
 * anchor setting adds one self-alignment class.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Java builder for a Melsaren floating action button sub-action component. */
public final class JFabAction implements JvComponent {
    public enum Anchor { START, CENTER, END }

    private final String icon;
    private String label = "";
    private String color = "primary";
    private String href = "";
    private String to = "";
    private String target = "";
    private String rel = "";
    private String activeClass = "";
    private String exactActiveClass = "";
    /**
     * Null means no anchor, and then no alignment class is added.
     */
    private Anchor anchor;
    private boolean router = false;
    private boolean replace = false;
    private boolean exact = false;

    private JFabAction(String icon) { this.icon = icon; }

    public static JFabAction create(String icon) { return new JFabAction(icon); }

    public JFabAction label(String l) { label = l; return this; }
    public JFabAction color(String c) { color = c; return this; }
    public JFabAction href(String href) { this.href = href; return this; }

    /**
     * Setting a route also turns router mode on. Calling router(false) afterwards clears the flag,
     * but the action still counts as a route link at render time because to has text.
     */
    public JFabAction to(String to) {
        this.to = to;
        this.router = true;
        return this;
    }

    public JFabAction route(String to) { return to(to); }

    public JFabAction router() { return router(true); }
    public JFabAction router(boolean router) { this.router = router; return this; }
    public JFabAction replace() { return replace(true); }
    public JFabAction replace(boolean replace) { this.replace = replace; return this; }
    public JFabAction exact() { return exact(true); }
    public JFabAction exact(boolean exact) { this.exact = exact; return this; }
    public JFabAction activeClass(String activeClass) { this.activeClass = activeClass; return this; }
    public JFabAction exactActiveClass(String exactActiveClass) { this.exactActiveClass = exactActiveClass; return this; }
    public JFabAction target(String target) { this.target = target; return this; }
    public JFabAction rel(String rel) { this.rel = rel; return this; }

    public JFabAction anchor(Anchor a) { anchor = a; return this; }

    /**
     * Package-level read access to the icon name and the label.
     */
    String icon() { return icon; }
    String label() { return label; }

    @Override
    public RenderNode renderNode() {
        // A route takes precedence: with to("/home") and href("/x") the href written is /home and
        // the router attributes are added. With only href set and router off, the link is plain.
        boolean routeLink = router || JComponentSupport.hasText(to);
        String linkHref = JComponentSupport.hasText(to) ? to : href;
        RenderNode btn = RenderNode.element("j-button")
                .css("j-fab-action j-fab-action--" + color)
                .attr("type", "button")
                .attr("tabindex", "0")
                .attr("role", "menuitem");
        // When hasText rejects linkHref, no href, target or rel attribute is written, and the
        // router flag alone adds nothing.
        if (JComponentSupport.hasText(linkHref)) {
            btn.attr("href", linkHref)
                    .attr("target", target)
                    .attr("rel", JComponentSupport.linkRel(target, rel));
            if (routeLink) {
                JComponentSupport.routerAttrs(btn, linkHref, replace, exact, activeClass, exactActiveClass);
            }
        }
        if (anchor != null) {
            final String alignClass = switch (anchor) {
                case START -> "self-end";
                case END   -> "self-start";
                default    -> "self-center";
            };
            btn.css(alignClass);
        }

        btn.child(RenderNode.element("span")
                .css("j-icon material-symbols-rounded")
                .attr("aria-hidden", "true")
                .textChild(icon));

        // An empty label renders only the icon span.
        if (!label.isEmpty()) {
            btn.child(RenderNode.element("span").css("j-fab-action__label").textChild(label));
        }
        return btn;
    }
}
