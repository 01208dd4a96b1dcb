/*
 * Builds the markup tree for one list row, which can be a plain row, a normal link or a router
 * link. The fluent setters only record options in fields. `renderNode()` reads them all together.
 * It decides whether the row is a link, picks the root tag, adds modifier classes and attributes,
 * and then emits either the caller's sections or a default icon, label and sublabel layout. A
 * `JListItem` can be rendered any number of times, since rendering does not change its fields.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JListItem implements JvComponent {
    private String label = "";
    private String sublabel = "";
    /**
     * Holds the icon's ligature name. It only applies to the default layout and is ignored once
     * any section has been added.
     */
    private String leadIcon = "";
    /**
     * Only used when the item has no label and at least one section. Links always render as "a",
     * and every other case falls back to "div".
     */
    private String tag = "div";
    private String href = "";
    private String to = "";
    private String target = "";
    private String rel = "";
    private String activeClass = "";
    private String exactActiveClass = "";
    /**
     * OR-ed with `hasText(to)` during rendering. Once a target has been set through `to()`,
     * `router(false)` cannot switch the router attributes off.
     */
    private boolean router = false;
    private boolean replace = false;
    private boolean exact = false;
    private boolean clickable = false;
    private boolean dense = false;
    private boolean dark = false;
    private boolean active = false;
    private boolean disabled = false;
    /**
     * Each level adds 56px of left padding on top of a 16px base. A value of zero or less leaves
     * the padding unset.
     */
    private int insetLevel = 0;
    /**
     * Sections are rendered in the order they were added. Any section at all replaces the whole
     * default icon and label layout.
     */
    private final List<JItemSection> sections = new ArrayList<>();

    private JListItem() {
    }

    public static JListItem create(String label) {
        JListItem i = new JListItem();
        i.label = label;
        return i;
    }

    public static JListItem create() {
        return new JListItem();
    }

    public JListItem sublabel(String s) {
        sublabel = s;
        return this;
    }

    public JListItem icon(String i) {
        leadIcon = i;
        return this;
    }

    public JListItem tag(String t) {
        tag = t;
        return this;
    }

    /** Turns this into a link. */
    public JListItem href(String h) {
        href = h;
        return this;
    }

    /**
     * Router-aware link target. Implies {@link #router()}.
     */
    public JListItem to(String to) {
        this.to = to;
        this.router = true;
        return this;
    }

    /** Alias of {@link #to(String)}. */
    public JListItem route(String to) {
        return to(to);
    }

    public JListItem router() {
        return router(true);
    }

    public JListItem router(boolean router) {
        this.router = router;
        return this;
    }

    public JListItem replace() {
        return replace(true);
    }

    public JListItem replace(boolean replace) {
        this.replace = replace;
        return this;
    }

    public JListItem exact() {
        return exact(true);
    }

    public JListItem exact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public JListItem activeClass(String activeClass) {
        this.activeClass = activeClass;
        return this;
    }

    public JListItem exactActiveClass(String exactActiveClass) {
        this.exactActiveClass = exactActiveClass;
        return this;
    }

    public JListItem target(String t) {
        target = t;
        return this;
    }

    public JListItem rel(String rel) {
        this.rel = rel;
        return this;
    }

    public JListItem clickable(boolean c) {
        clickable = c;
        return this;
    }

    public JListItem clickable() {
        return clickable(true);
    }

    public JListItem dense(boolean d) {
        dense = d;
        return this;
    }

    public JListItem dense() {
        return dense(true);
    }

    public JListItem dark(boolean d) {
        dark = d;
        return this;
    }

    public JListItem dark() {
        return dark(true);
    }

    public JListItem active(boolean a) {
        active = a;
        return this;
    }

    public JListItem active() {
        return active(true);
    }

    public JListItem disabled(boolean d) {
        disabled = d;
        return this;
    }

    public JListItem disabled() {
        return disabled(true);
    }

    public JListItem insetLevel(int n) {
        insetLevel = n;
        return this;
    }

    public JListItem section(JItemSection s) {
        sections.add(s);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Router mode applies when the flag is set or a router target has text. With only
        // `router()` and `href("/a")`, "/a" still goes through the router attributes.
        boolean routeLink = router || JComponentSupport.hasText(to);
        String linkHref = JComponentSupport.hasText(to) ? to : href;
        boolean isLink = JComponentSupport.hasText(linkHref);
        // Every link is treated as clickable, so links always get the clickable classes and
        // `tabindex="0"` even without `clickable()`.
        boolean isClickable = clickable || isLink;
        // For example, `create("Inbox").tag("li")` still renders a `div`, because the label is
        // non-empty. `create().tag("li").section(s)` renders an `li`.
        String rootTag = isLink ? "a" : (label.isEmpty() && !sections.isEmpty()) ? tag : "div";
        RenderNode el = RenderNode.element(rootTag)
                .css("j-item j-item-type row no-wrap")
                .attr("role", "listitem");

        if (isLink) {
            if (routeLink) {
                JComponentSupport.routerAttrs(el, linkHref, replace, exact,
                        activeClass, exactActiveClass);
            } else {
                el.attr("href", linkHref);
            }
            // `target` and `rel` are applied to both link kinds. `linkRel` combines the explicit
            // `rel` with the chosen target.
            el.attr("target", target).attr("rel", JComponentSupport.linkRel(target, rel));
        }
        if (isClickable) el.css("j-item--clickable cursor-pointer").attr("tabindex", "0");
        if (dense) el.css("j-item--dense");
        if (dark) el.css("j-item--dark");
        if (active) el.css("j-item--active");
        if (disabled) el.css("disabled").attr("aria-disabled", "true");
        // For example, `insetLevel(2)` gives 16 + 2*56 = 128, which is written as
        // "padding-left:128px".
        if (insetLevel > 0) el.attr("style", "padding-left:" + (16 + insetLevel * 56) + "px");

        if (!sections.isEmpty()) {
            for (JItemSection s : sections) el.child(s.renderNode());
        } else {
            if (!leadIcon.isEmpty()) {
                el.child(JItemSection.side().child(RenderNode.element("span")
                        .css("j-icon material-symbols-rounded")
                        .textChild(leadIcon)).renderNode());
            }
            // The main column always holds the label, even when it is the empty string from
            // `create()`. The caption line is added only for a non-empty sublabel.
            RenderNode main = RenderNode.element("div").css("j-item__section column j-item__section--main justify-center");
            main.child(RenderNode.element("div").css("j-item__label").textChild(label));
            if (!sublabel.isEmpty()) {
                main.child(RenderNode.element("div").css("j-item__label j-item__label--caption text-caption").textChild(sublabel));
            }
            el.child(main);
        }
        return el;
    }
}
