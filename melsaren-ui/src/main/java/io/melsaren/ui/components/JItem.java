/*
 * Offers the list-item builder under a shorter name. Every setter forwards to a private JListItem
 * and returns this JItem, so calls can still be chained. No state lives here apart from the
 * delegate. Rendering returns whatever the delegate renders, so JItem and JListItem produce
 * identical markup for the same calls.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JItem implements JvComponent {
    /**
     * Created only by the factories and never exposed, so only this wrapper's methods can change
     * it.
     */
    private final JListItem delegate;

    private JItem(JListItem delegate) {
        this.delegate = delegate;
    }

    /**
     * Label-less variant; it relies on the no-argument JListItem.create().
     */
    public static JItem create() {
        return new JItem(JListItem.create());
    }

    public static JItem create(String label) {
        return new JItem(JListItem.create(label));
    }

    public JItem sublabel(String sublabel) {
        delegate.sublabel(sublabel);
        return this;
    }

    public JItem icon(String icon) {
        delegate.icon(icon);
        return this;
    }

    public JItem tag(String tag) {
        delegate.tag(tag);
        return this;
    }

    public JItem href(String href) {
        delegate.href(href);
        return this;
    }

    public JItem to(String to) {
        delegate.to(to);
        return this;
    }

    /**
     * Forwards to JListItem.route, which is a separate method from to on the delegate; the two are
     * not merged here.
     */
    public JItem route(String to) {
        delegate.route(to);
        return this;
    }

    public JItem router() {
        delegate.router();
        return this;
    }

    public JItem router(boolean router) {
        delegate.router(router);
        return this;
    }

    public JItem replace() {
        delegate.replace();
        return this;
    }

    public JItem replace(boolean replace) {
        delegate.replace(replace);
        return this;
    }

    public JItem exact() {
        delegate.exact();
        return this;
    }

    public JItem exact(boolean exact) {
        delegate.exact(exact);
        return this;
    }

    public JItem activeClass(String activeClass) {
        delegate.activeClass(activeClass);
        return this;
    }

    public JItem exactActiveClass(String exactActiveClass) {
        delegate.exactActiveClass(exactActiveClass);
        return this;
    }

    public JItem target(String target) {
        delegate.target(target);
        return this;
    }

    public JItem rel(String rel) {
        delegate.rel(rel);
        return this;
    }

    public JItem clickable() {
        delegate.clickable();
        return this;
    }

    public JItem clickable(boolean clickable) {
        delegate.clickable(clickable);
        return this;
    }

    public JItem dense() {
        delegate.dense();
        return this;
    }

    public JItem dense(boolean dense) {
        delegate.dense(dense);
        return this;
    }

    public JItem dark() {
        delegate.dark();
        return this;
    }

    public JItem dark(boolean dark) {
        delegate.dark(dark);
        return this;
    }

    public JItem active() {
        delegate.active();
        return this;
    }

    public JItem active(boolean active) {
        delegate.active(active);
        return this;
    }

    public JItem disabled() {
        delegate.disabled();
        return this;
    }

    public JItem disabled(boolean disabled) {
        delegate.disabled(disabled);
        return this;
    }

    public JItem insetLevel(int level) {
        delegate.insetLevel(level);
        return this;
    }

    /**
     * Passes the section object itself to the delegate, not a rendered node, so the timing of its
     * rendering is up to JListItem.
     */
    public JItem section(JItemSection section) {
        delegate.section(section);
        return this;
    }

    /**
     * Returns the delegate's node as is, with no wrapper element or extra class.
     */
    @Override
    public RenderNode renderNode() {
        return delegate.renderNode();
    }
}
