/*
 * Builds one tab for a tab bar. It renders as an anchor when a destination is set and as a button
 * otherwise, holding an optional icon span and a label span. Setters store values on a mutable
 * builder and return it for chaining. renderNode reads every field at once, so the order of setter
 * calls matters only in that a later call to the same setter wins. to() turns router mode on,
 * while href() alone gives a plain link.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import static io.melsaren.ui.components.JComponentSupport.hasText;
import static io.melsaren.ui.components.JComponentSupport.linkRel;
import static io.melsaren.ui.components.JComponentSupport.routerAttrs;

public final class JTab implements JvComponent {

    private String label = "";
    private String icon = "";
    private String to = "";
    private String href = "";
    private String target = "";
    private String rel = "";
    private String activeClass = "";
    private String exactActiveClass = "";
    private boolean disabled = false;
    private boolean router = false;
    private boolean replace = false;
    private boolean exact = false;

    private JTab() {
    }

    public static JTab create(String label) {
        var t = new JTab();
        t.label = label;
        return t;
    }

    public JTab icon(String i) {
        this.icon = i;
        return this;
    }

    public JTab disabled(boolean d) {
        this.disabled = d;
        return this;
    }

    public JTab href(String href) {
        this.href = href;
        return this;
    }

    /**
     * Setting a route also turns router mode on. A later router(false) does not undo routing,
     * because renderNode treats any route with text as a router link.
     */
    public JTab to(String to) {
        this.to = to;
        this.router = true;
        return this;
    }

    public JTab route(String to) {
        return to(to);
    }

    public JTab router() {
        return router(true);
    }

    public JTab router(boolean router) {
        this.router = router;
        return this;
    }

    public JTab replace() {
        return replace(true);
    }

    public JTab replace(boolean replace) {
        this.replace = replace;
        return this;
    }

    public JTab exact() {
        return exact(true);
    }

    public JTab exact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public JTab activeClass(String activeClass) {
        this.activeClass = activeClass;
        return this;
    }

    public JTab exactActiveClass(String exactActiveClass) {
        this.exactActiveClass = exactActiveClass;
        return this;
    }

    public JTab target(String target) {
        this.target = target;
        return this;
    }

    public JTab rel(String rel) {
        this.rel = rel;
        return this;
    }

    public String label() {
        return label;
    }

    public String icon() {
        return icon;
    }

    @Override
    public RenderNode renderNode() {
        // Router handling applies when router mode is on or a route is set. For example,
        // href("/a") plus router() routes to /a, while href("/a") alone writes a plain href
        // attribute.
        var routeLink = router || hasText(to);
        var linkHref = hasText(to) ? to : href;
        var link = hasText(linkHref);
        var tab = RenderNode.element(link ? "a" : "button")
                .css("j-tab")
                .attr("role", "tab");
        if (link) {
            if (routeLink) {
                routerAttrs(tab, linkHref, replace, exact, activeClass, exactActiveClass);
            } else {
                tab.attr("href", linkHref);
            }

            tab.attr("target", target)
                    .attr("rel", linkRel(target, rel));

            // Anchors have no native disabled state, so a disabled link gets aria-disabled and
            // leaves the tab order, but it still carries its href. A button tab uses the disabled
            // attribute instead.
            if (disabled) {
                tab.attr("aria-disabled", "true")
                        .attr("tabindex", "-1");
            }
        } else {
            tab.attr("disabled", disabled ? "true" : null);
        }

        if (hasText(icon)) {
            tab.child(RenderNode.element("span")
                    .css("j-tab__icon material-symbols-rounded")
                    .textChild(icon));
        }

        if (hasText(label)) {
            tab.child(RenderNode.element("span")
                    .css("j-tab__label")
                    .textChild(label));
        }

        return tab;
    }
}
