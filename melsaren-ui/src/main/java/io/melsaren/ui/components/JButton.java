/*
 * Collects button settings through chained setters that each return the same instance, then
 * renderNode turns them into one RenderNode: an "a" element when a link target is set, otherwise a
 * "button" element. Nothing is checked when a setter runs; all choices happen at render time. The
 * variant, color, size, padding and boolean flags become "j-button" CSS modifiers. The children
 * are added in a fixed order: spinner, left icon, label, right icon. The to and router settings
 * decide whether the link gets router attributes or a plain href.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;
import io.melsaren.ui.icons.JIcon;

import java.util.LinkedHashMap;
import java.util.Map;

public final class JButton implements JvComponent {
    private final String label;
    /**
     * These defaults apply when no setter is called, so a bare of("Save") renders as a filled,
     * primary button.
     */
    private String color = "primary";
    private String textColor = "";
    private String variant = "filled";

    private String size = "";
    private String padding = "";
    private String type = "button";
    private String href = "";
    private String to = "";
    private String target = "";
    private String rel = "";
    private String name = "";
    private String value = "";
    private String ariaLabel = "";
    private String activeClass = "";
    private String exactActiveClass = "";
    private JIcon icon;
    private JIcon iconRight;

    /**
     * to() also sets this flag, and renderNode treats any to text as a route on its own, so
     * router(false) after to() does not turn routing off.
     */
    private boolean router;
    private boolean replace;
    private boolean exact;
    private boolean dense;
    private boolean round;
    private boolean rounded;
    private boolean square;
    private boolean noCaps;
    private boolean loading;
    private boolean disabled;
    private boolean stack;
    private boolean block;

    /**
     * LinkedHashMap keeps the order in which the attributes were first added; calling attr again
     * with the same name replaces the value but keeps the original position.
     */
    private final Map<String, String> attrs = new LinkedHashMap<>();

    /**
     * The constructor is private, so instances come only from the static factories, each of which
     * sets the label once.
     */
    private JButton(String label) {
        this.label = label;
    }

    public static JButton of(String label) {
        return new JButton(label);
    }

    /**
     * Each factory is of(label) plus one variant call; filled gives the same result as of because
     * "filled" is already the default.
     */
    public static JButton filled(String label) {
        return new JButton(label).variant("filled");
    }

    public static JButton text(String label) {
        return new JButton(label).variant("text");
    }

    public static JButton flat(String label) {
        return new JButton(label).variant("flat");
    }

    public static JButton outlined(String label) {
        return new JButton(label).variant("outlined");
    }

    /**
     * Both "outline" and "outlined" are accepted; addVariantAlias gives each spelling the other
     * one's class, so they look the same.
     */
    public static JButton outline(String label) {
        return new JButton(label).variant("outline");
    }

    public static JButton unelevated(String label) {
        return new JButton(label).variant("unelevated");
    }

    public static JButton push(String label) {
        return new JButton(label).variant("push");
    }

    public JButton color(String color) {
        this.color = color;
        return this;
    }

    public JButton textColor(String textColor) {
        this.textColor = textColor;
        return this;
    }

    public JButton variant(String variant) {
        this.variant = variant;
        return this;
    }

    /**
     * All of these shortcuts write the single variant field, so the last call made wins.
     */
    public JButton filled() {
        return variant("filled");
    }

    public JButton text() {
        return variant("text");
    }

    public JButton flat() {
        return variant("flat");
    }

    public JButton outlined() {
        return variant("outlined");
    }

    public JButton outline() {
        return variant("outline");
    }

    public JButton unelevated() {
        return variant("unelevated");
    }

    public JButton push() {
        return variant("push");
    }

    /**
     * Each call wraps the name in a new JIcon and replaces any earlier left icon; iconRight works
     * the same way for the trailing icon.
     */
    public JButton icon(String icon) {
        this.icon = JIcon.of(icon);
        return this;
    }

    public JButton iconRight(String icon) {
        this.iconRight = JIcon.of(icon);
        return this;
    }

    /**
     * Each no-argument flag method delegates to its boolean overload with true; the overload can
     * clear the flag again.
     */
    public JButton dense() {
        return dense(true);
    }

    public JButton dense(boolean dense) {
        this.dense = dense;
        return this;
    }

    public JButton round() {
        return round(true);
    }

    public JButton round(boolean round) {
        this.round = round;
        return this;
    }

    public JButton rounded() {
        return rounded(true);
    }

    public JButton rounded(boolean rounded) {
        this.rounded = rounded;
        return this;
    }

    public JButton square() {
        return square(true);
    }

    public JButton square(boolean square) {
        this.square = square;
        return this;
    }

    public JButton noCaps() {
        return noCaps(true);
    }

    public JButton noCaps(boolean noCaps) {
        this.noCaps = noCaps;
        return this;
    }

    public JButton loading() {
        return loading(true);
    }

    public JButton loading(boolean loading) {
        this.loading = loading;
        return this;
    }

    public JButton disabled() {
        return disabled(true);
    }

    public JButton disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public JButton stack() {
        return stack(true);
    }

    public JButton stack(boolean stack) {
        this.stack = stack;
        return this;
    }

    public JButton block() {
        return block(true);
    }

    public JButton block(boolean block) {
        this.block = block;
        return this;
    }

    public JButton size(String size) {
        this.size = size;
        return this;
    }

    public JButton padding(String padding) {
        this.padding = padding;
        return this;
    }

    public JButton type(String type) {
        this.type = type;
        return this;
    }

    public JButton href(String href) {
        this.href = href;
        return this;
    }

    /**
     * Setting a path here also turns on router mode, so to("/a") alone is enough to make a route
     * link.
     */
    public JButton to(String to) {
        this.to = to;
        this.router = true;
        return this;
    }

    public JButton route(String to) {
        return to(to);
    }

    public JButton router() {
        return router(true);
    }

    /**
     * Enabling the router without calling to makes renderNode send href through routerAttrs
     * instead of writing it as a plain href.
     */
    public JButton router(boolean router) {
        this.router = router;
        return this;
    }

    public JButton replace() {
        return replace(true);
    }

    public JButton replace(boolean replace) {
        this.replace = replace;
        return this;
    }

    public JButton exact() {
        return exact(true);
    }

    public JButton exact(boolean exact) {
        this.exact = exact;
        return this;
    }

    public JButton activeClass(String activeClass) {
        this.activeClass = activeClass;
        return this;
    }

    public JButton exactActiveClass(String exactActiveClass) {
        this.exactActiveClass = exactActiveClass;
        return this;
    }

    public JButton target(String target) {
        this.target = target;
        return this;
    }

    public JButton rel(String rel) {
        this.rel = rel;
        return this;
    }

    public JButton name(String name) {
        this.name = name;
        return this;
    }

    public JButton value(String value) {
        this.value = value;
        return this;
    }

    public JButton ariaLabel(String ariaLabel) {
        this.ariaLabel = ariaLabel;
        return this;
    }

    public JButton attr(String name, String value) {
        attrs.put(name, value);
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // to takes priority over href. For example, href("/a").to("/b") links to "/b" as a route,
        // and href("/a").router() links to "/a" as a route.
        boolean routeLink = router || JComponentSupport.hasText(to);
        String linkHref = JComponentSupport.hasText(to) ? to : href;
        boolean link = JComponentSupport.hasText(linkHref);
        // A null aria-busy is passed when the button is not loading, instead of the string
        // "false".
        RenderNode button = RenderNode.element(link ? "a" : "button")
                .css("j-button")
                .attr("aria-busy", loading ? "true" : null);
        // The modifiers are added in this fixed order, which is also the order the CSS classes
        // appear on the element.
        JComponentSupport.modifier(button, "j-button", variant);
        addVariantAlias(button);
        JComponentSupport.color(button, "j-button", color);
        JComponentSupport.textColor(button, "j-button--text-", textColor);
        JComponentSupport.cssToken(button, "j-button--size-", size);
        JComponentSupport.cssToken(button, "j-button--padding-", padding);
        JComponentSupport.flag(button, "j-button", "dense", dense);
        JComponentSupport.flag(button, "j-button", "round", round);
        JComponentSupport.flag(button, "j-button", "rounded", rounded);
        JComponentSupport.flag(button, "j-button", "square", square);
        JComponentSupport.flag(button, "j-button", "no-caps", noCaps);
        JComponentSupport.flag(button, "j-button", "loading", loading);
        JComponentSupport.flag(button, "j-button", "disabled", disabled);
        JComponentSupport.flag(button, "j-button", "stack", stack);
        JComponentSupport.flag(button, "j-button", "block", block);

        // Anchors have no disabled attribute in HTML. A disabled link therefore gets
        // aria-disabled, and tabindex -1 takes it out of the keyboard tab order.
        if (link) {
            if (routeLink) {
                JComponentSupport.routerAttrs(button, linkHref, replace, exact, activeClass, exactActiveClass);
            } else {
                button.attr("href", linkHref);
            }
            // target and rel are set for both route links and plain links; linkRel works out rel
            // from both values.
            button.attr("target", target)
                    .attr("rel", JComponentSupport.linkRel(target, rel));
            if (disabled) {
                button.attr("aria-disabled", "true").attr("tabindex", "-1");
            }
        } else {
            // Only real buttons get type, name, value and the boolean disabled attribute. type is
            // "button" unless it was changed.
            button.attr("type", type)
                    .attr("name", name)
                    .attr("value", value)
                    .attr("disabled", disabled);
        }
        if (JComponentSupport.hasText(ariaLabel)) {
            button.attr("aria-label", ariaLabel);
        }
        // Custom attributes from attr() are applied after all the built-in ones.
        JComponentSupport.attrs(button, attrs);

        // The spinner comes first while loading, and aria-hidden keeps screen readers from
        // announcing it.
        if (loading) {
            button.child(RenderNode.element("span")
                    .css("j-button__spinner")
                    .attr("aria-hidden", "true"));
        }
        if (icon != null) {
            button.child(icon.renderNode().css("j-button__icon").css("j-button__icon--left"));
        }
        if (JComponentSupport.hasText(label)) {
            button.child(RenderNode.element("span").css("j-button__label").textChild(label));
        }
        // A round button never shows the right icon, even when one is set; the left icon is still
        // rendered.
        if (iconRight != null && !round) {
            button.child(iconRight.renderNode().css("j-button__icon").css("j-button__icon--right"));
        }
        return button;
    }

    // Adds the class of the other spelling so "outline" and "outlined" style alike.
    private void addVariantAlias(RenderNode button) {
        // The variant goes through JComponentSupport.token before it is compared, so the check
        // uses the same form as the modifier class added above.
        String token = JComponentSupport.token(variant);
        if ("outline".equals(token)) {
            button.css("j-button--outlined");
        } else if ("outlined".equals(token)) {
            button.css("j-button--outline");
        }
    }
}
