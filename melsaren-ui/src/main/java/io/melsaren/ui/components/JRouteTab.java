/*
 * Builds an anchor with role "tab" that points at a client-router route. The route, the replace
 * and exact modes and the active classes are passed to JComponentSupport.routerAttrs. The target
 * and rel attributes are filled through JComponentSupport.linkRel. Each boolean option has a
 * no-argument form that sets it to true. The icon and label spans are added only when
 * JComponentSupport.hasText accepts their text.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/** Tab semantics with declarative Melsaren client-router links. */
public final class JRouteTab implements JvComponent {
    private final String label;
    /**
     * All string options default to "" and all boolean options to false.
     */
    private String icon = "";
    private String to = "";
    private String target = "";
    private String rel = "";
    private String activeClass = "";
    private String exactActiveClass = "";
    private boolean replace;
    private boolean exact;
    private boolean disabled;

    private JRouteTab(String label) {
        this.label = label;
    }

    public static JRouteTab create(String label) {
        return new JRouteTab(label);
    }

    /**
     * This is a shortcut for create(label).to(to). Note that the route comes first and the label
     * second.
     */
    public static JRouteTab to(String to, String label) {
        return create(label).to(to);
    }

    public JRouteTab icon(String icon) {
        this.icon = icon;
        return this;
    }

    public JRouteTab to(String to) {
        this.to = to;
        return this;
    }

    public JRouteTab replace() {
        return replace(true);
    }

    public JRouteTab replace(boolean replace) {
        this.replace = replace;
        return this;
    }

    public JRouteTab exact() {
        return exact(true);
    }

    public JRouteTab exact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public JRouteTab disabled() {
        return disabled(true);
    }

    public JRouteTab disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public JRouteTab activeClass(String activeClass) {
        this.activeClass = activeClass;
        return this;
    }

    public JRouteTab exactActiveClass(String exactActiveClass) {
        this.exactActiveClass = exactActiveClass;
        return this;
    }

    public JRouteTab target(String target) {
        this.target = target;
        return this;
    }

    public JRouteTab rel(String rel) {
        this.rel = rel;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        var tab = RenderNode.element("a")
                .css("j-tab").css("j-route-tab")
                .attr("role", "tab");
        // The router attributes are set before target and rel. The rel value comes from linkRel,
        // which is given both target and rel, rather than from rel alone.
        JComponentSupport.routerAttrs(tab, to, replace, exact, activeClass, exactActiveClass);
        tab.attr("target", target)
                .attr("rel", JComponentSupport.linkRel(target, rel));
        // A disabled tab stays an anchor with its router attributes. It is only marked
        // aria-disabled and taken out of the tab order with tabindex -1.
        if (disabled) {
            tab.attr("aria-disabled", "true").attr("tabindex", "-1");
        }
        // The icon span is appended before the label span, so it comes first inside the anchor.
        if (JComponentSupport.hasText(icon)) {
            tab.child(RenderNode.element("span").css("j-tab__icon material-symbols-rounded").textChild(icon));
        }
        if (JComponentSupport.hasText(label)) {
            tab.child(RenderNode.element("span").css("j-tab__label").textChild(label));
        }
        return tab;
    }
}
