/*
 * Describes one breadcrumb with a label, an optional icon and either a plain href or a router
 * target, and renders it as a link or a plain span. The route-related setters only record flags
 * and classes. renderNode uses them to choose between router attributes and a plain href, and
 * calls JComponentSupport for the router attributes and the rel value.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JBreadcrumb implements JvComponent {
    private final String label;
    private String href = "", to = "", target = "", rel = "";
    private boolean router = false, replace = false, exact = false;
    private String activeClass = "", exactActiveClass = "";
    private String icon = "";

    private JBreadcrumb(String label) { this.label = label; }

    public static JBreadcrumb of(String label) { return new JBreadcrumb(label); }

    public JBreadcrumb href(String h) { this.href = h; return this; }
    /**
     * Setting a route target also turns router mode on; route is an alias of to.
     */
    public JBreadcrumb to(String to) { this.to = to; this.router = true; return this; }
    public JBreadcrumb route(String to) { return to(to); }
    public JBreadcrumb router() { return router(true); }
    public JBreadcrumb router(boolean router) { this.router = router; return this; }
    public JBreadcrumb replace() { return replace(true); }
    public JBreadcrumb replace(boolean replace) { this.replace = replace; return this; }
    public JBreadcrumb exact() { return exact(true); }
    public JBreadcrumb exact(boolean exact) { this.exact = exact; return this; }
    public JBreadcrumb activeClass(String activeClass) { this.activeClass = activeClass; return this; }
    public JBreadcrumb exactActiveClass(String exactActiveClass) { this.exactActiveClass = exactActiveClass; return this; }
    public JBreadcrumb target(String t) { this.target = t; return this; }
    public JBreadcrumb rel(String rel) { this.rel = rel; return this; }
    public JBreadcrumb icon(String i) { this.icon = i; return this; }

    public String label() { return label; }
    /**
     * The route target wins over the plain href whenever it is non-empty.
     */
    public String href() { return !to.isEmpty() ? to : href; }
    public String icon() { return icon; }

    @Override
    public RenderNode renderNode() {
        // Router mode applies when it was switched on directly or when a route target has text, so
        // router(true) with only an href still sends that href through routerAttrs.
        boolean routeLink = router || JComponentSupport.hasText(to);
        String linkHref = JComponentSupport.hasText(to) ? to : href;
        // With neither a target nor an href the crumb renders as a span, and the router, target
        // and rel settings are not emitted.
        boolean linked = !linkHref.isEmpty();
        var el = RenderNode.element(linked ? "a" : "span").css("j-breadcrumb");
        if (linked) {
            if (routeLink) {
                JComponentSupport.routerAttrs(el, linkHref, replace, exact, activeClass, exactActiveClass);
            } else {
                el.attr("href", linkHref);
            }
            // Target and rel are added to every link, router or plain, with rel derived by
            // JComponentSupport.linkRel from both values.
            el.attr("target", target).attr("rel", JComponentSupport.linkRel(target, rel));
        }
        if (!icon.isEmpty()) el.child(RenderNode.element("span").css("j-breadcrumb__icon material-symbols-rounded").textChild(icon));
        el.child(RenderNode.element("span").css("j-breadcrumb__label").textChild(label));
        return el;
    }
}
