package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;
import io.melsaren.ui.icons.JIcon;

/**
 * A Material-style <em>chip</em>: a small labelled token, optionally with leading
 * and trailing {@link JIcon icons}, colouring, sizing, a remove ("x") affordance,
 * and dense / outline / square / clickable / selected / disabled modes. Clickable /
 * selectable chips emit {@code role="button"} with {@code aria-pressed}.
 *
 * <pre>{@code
 * JChip tag = JChip.of("Java 21").color("primary").icon("code");
 * JChip pick = JChip.of("Brick Snake").clickable().selected();
 * JChip removable = JChip.of("Filter").removable().outlined();
 * }</pre>
 */
public final class JChip implements JvComponent {

    private String label = "";
    private String color = "";
    private String textColor = "";
    private String icon = "";
    private String iconRight = "";
    private String iconRemove = "close";
    private String size = "";
    private boolean removable = false;
    private boolean dense = false;
    private boolean outlined = false;
    private boolean square = false;
    private boolean clickable = false;
    private boolean selected = false;
    private boolean disabled = false;

    private JChip() {
    }

    /** Build a chip with the given label. */
    public static JChip of(String label) {
        JChip c = new JChip();
        c.label = label;
        return c;
    }

    /** Colour token (primary / amber / green / …). */
    public JChip color(String token) {
        this.color = token;
        return this;
    }

    /** Explicit text colour token. */
    public JChip textColor(String token) {
        this.textColor = token;
        return this;
    }

    /** The icon shown at the start of the chip. */
    public JChip icon(String name) {
        this.icon = name;
        return this;
    }

    /** The icon shown at the end of the chip (before the remove affordance). */
    public JChip iconRight(String name) {
        this.iconRight = name;
        return this;
    }

    /** The icon used by the remove affordance (default {@code "close"}). */
    public JChip iconRemove(String name) {
        this.iconRemove = name;
        return this;
    }

    /** T-shirt size, emitted as {@code .j-chip--size-<size>}. */
    public JChip size(String size) {
        this.size = size;
        return this;
    }

    /** Show a trailing remove ("x") affordance. */
    public JChip removable(boolean value) {
        this.removable = value;
        return this;
    }

    /** Show a trailing remove affordance. */
    public JChip removable() {
        return removable(true);
    }

    /** Compact padding/sizing. */
    public JChip dense(boolean value) {
        this.dense = value;
        return this;
    }

    /** Compact padding/sizing. */
    public JChip dense() {
        return dense(true);
    }

    /** Outlined style. */
    public JChip outlined(boolean value) {
        this.outlined = value;
        return this;
    }

    /** Outlined style. */
    public JChip outlined() {
        return outlined(true);
    }

    /** Alias of {@link #outlined()}. */
    public JChip outline() {
        return outlined(true);
    }

    /** Square (less rounded) corners. */
    public JChip square(boolean value) {
        this.square = value;
        return this;
    }

    /** Square (less rounded) corners. */
    public JChip square() {
        return square(true);
    }

    /** Make the chip hover/focus-interactive. */
    public JChip clickable(boolean value) {
        this.clickable = value;
        return this;
    }

    /** Make the chip hover/focus-interactive. */
    public JChip clickable() {
        return clickable(true);
    }

    /** Mark the chip as selected (toggle {@code .j-chip--selected}, set aria-pressed). */
    public JChip selected(boolean value) {
        this.selected = value;
        return this;
    }

    /** Mark the chip as selected. */
    public JChip selected() {
        return selected(true);
    }

    /** Disable the chip (non-interactive). */
    public JChip disabled(boolean value) {
        this.disabled = value;
        return this;
    }

    /** Disable the chip. */
    public JChip disabled() {
        return disabled(true);
    }

    @Override
    public RenderNode renderNode() {
        RenderNode div = RenderNode.element("div").css("j-chip");
        JComponentSupport.modifier(div, "j-chip", color);
        JComponentSupport.cssToken(div, "j-chip--text-", textColor);
        JComponentSupport.cssToken(div, "j-chip--size-", size);
        JComponentSupport.flag(div, "j-chip", "dense", dense);
        JComponentSupport.flag(div, "j-chip", "outlined", outlined);
        // Outlined chips get both --outlined and --outline classes, so either selector matches.
        JComponentSupport.flag(div, "j-chip", "outline", outlined);
        JComponentSupport.flag(div, "j-chip", "square", square);
        JComponentSupport.flag(div, "j-chip", "clickable", clickable);
        JComponentSupport.flag(div, "j-chip", "selected", selected);
        JComponentSupport.flag(div, "j-chip", "disabled", disabled);

        // Only clickable or selected chips act as buttons. When disabled, they keep the role but
        // tabindex -1 takes them out of the tab order.
        if (clickable || selected) {
            div.attr("role", "button")
                .attr("tabindex", disabled ? "-1" : "0")
                .attr("aria-pressed", String.valueOf(selected));
        }
        if (disabled) {
            div.attr("aria-disabled", "true");
        }

        if (!icon.isEmpty() || selected) {
            // A selected chip with no icon of its own shows "check"; an explicit icon takes
            // precedence.
            String leftIcon = selected && icon.isEmpty() ? "check" : icon;
            div.child(JIcon.of(leftIcon)
                    .renderNode()
                    .css("j-chip__icon")
                    .css("j-chip__icon--left"));
        }
        // Child order is fixed: left icon, label, right icon, then the remove button.
        div.child(RenderNode.element("span").css("j-chip__label").textChild(label));
        if (!iconRight.isEmpty()) {
            div.child(JIcon.of(iconRight)
                    .renderNode()
                    .css("j-chip__icon")
                    .css("j-chip__icon--right"));
        }
        if (removable) {
            // type=button keeps the remove control from submitting an enclosing form.
            div.child(RenderNode.element("button")
                    .css("j-chip__remove")
                    .attr("type", "button")
                    .attr("aria-label", "Remove")
                    .attr("disabled", disabled)
                    .child(JIcon.of(iconRemove).renderNode()));
        }
        return div;
    }
}
