/*
 * Builds a modal dialog tree. The outer element holds the id, the open and persistent state and
 * the callback names, and an inner panel has a width cap. The panel holds an optional header with
 * icon and title, a content region of text and child nodes, and a footer of either caller actions
 * or default Cancel/OK buttons. The Type chooses a CSS modifier and a default icon. The static
 * factories preset the type, title, message and, for confirmation, both button labels. Children
 * added as components are rendered at the moment they are added, and the stored nodes are used
 * when the dialog renders.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.List;

public final class JDialog implements JvComponent {
    public enum Type {
        /**
         * Each constant pairs a CSS modifier with a default icon name. An empty icon means the
         * type adds no icon.
         */
        DEFAULT("default",""), INFO("info","info"), SUCCESS("success","check_circle"),
        WARNING("warning","warning"), ERROR("error","error"), CONFIRMATION("confirmation","help"),
        CUSTOM("custom","");
        final String css, icon;
        Type(String css, String icon) { this.css = css; this.icon = icon; }
    }

    private String id = "", title = "", content = "", icon = "";
    private Type type = Type.DEFAULT;
    /**
     * Dialogs render visible unless open(false) is called. A closed dialog is still emitted, but
     * marked hidden.
     */
    private boolean persistent = false, open = true;
    private int maxWidth = 500;
    /**
     * An empty cancel label means no Cancel button, except for the CONFIRMATION type, which always
     * gets one.
     */
    private String confirmLabel = "OK", cancelLabel = "", confirmCallback = "", cancelCallback = "";
    private final List<RenderNode> body = new ArrayList<>();
    private final List<RenderNode> actions = new ArrayList<>();

    private JDialog() {}

    public static JDialog create() { return new JDialog(); }
    public static JDialog info(String title, String message) { return create().type(Type.INFO).title(title).content(message); }
    public static JDialog success(String title, String message) { return create().type(Type.SUCCESS).title(title).content(message); }
    public static JDialog warning(String title, String message) { return create().type(Type.WARNING).title(title).content(message); }
    public static JDialog error(String title, String message) { return create().type(Type.ERROR).title(title).content(message); }
    public static JDialog confirmation(String title, String message) {
        return create().type(Type.CONFIRMATION).title(title).content(message)
                .cancelLabel("Cancel").confirmLabel("Confirm");
    }
    /** Convenience: a confirmation dialog (same as {@link #confirmation}). */
    public static JDialog confirm(String title, String message) { return confirmation(title, message); }

    /** An empty modal dialog intended to host custom child content. */
    public static JDialog custom(String title) {
        return create().type(Type.CUSTOM).title(title);
    }

    public JDialog id(String id) { this.id = id; return this; }
    public JDialog title(String t) { this.title = t; return this; }
    public JDialog content(String c) { this.content = c; return this; }
    /**
     * A null type falls back to DEFAULT, because rendering reads type.css and type.icon.
     */
    public JDialog type(Type t) { this.type = t == null ? Type.DEFAULT : t; return this; }
    /**
     * A null icon becomes "". A blank icon means the type's default icon is used.
     */
    public JDialog icon(String i) { this.icon = i == null ? "" : i; return this; }
    public JDialog persistent(boolean p) { this.persistent = p; return this; }
    public JDialog open(boolean o) { this.open = o; return this; }
    public JDialog maxWidth(int px) { this.maxWidth = px; return this; }
    public JDialog confirmLabel(String label) { this.confirmLabel = label; return this; }
    public JDialog cancelLabel(String label) { this.cancelLabel = label == null ? "" : label; return this; }
    /** Single confirm callback (alias of {@link #onConfirm}). */
    public JDialog callback(String method) { return onConfirm(method); }
    public JDialog onConfirm(String method) { this.confirmCallback = method == null ? "" : method; return this; }
    public JDialog onCancel(String method) { this.cancelCallback = method == null ? "" : method; return this; }
    /**
     * The component is rendered right away and only its node is stored.
     */
    public JDialog child(JvComponent child) { this.body.add(child.renderNode()); return this; }
    public JDialog child(RenderNode child) { this.body.add(child); return this; }
    /**
     * Both slot and customSlot add to the same body list as child.
     */
    public JDialog slot(RenderNode child) { return child(child); }
    public JDialog customSlot(RenderNode child) { return child(child); }
    public JDialog action(JvComponent child) { this.actions.add(child.renderNode()); return this; }
    public JDialog action(RenderNode child) { this.actions.add(child); return this; }

    @Override
    public RenderNode renderNode() {
        RenderNode overlay = RenderNode.element("j-dialog")
                .css("j-dialog").css("j-dialog--" + type.css)
                .attr("role", "dialog").attr("aria-modal", "true")
                .attr("data-jv-component", "dialog");
        // The id attribute is always written, even when it is empty.
        overlay.attr("id", id);
        if (!open) overlay.attr("hidden", true).attr("aria-hidden", "true");
        if (persistent) overlay.attr("data-persistent", "true");
        // Both callback attributes are always written and are empty when no callback was set.
        overlay.attr("data-jv-callback", confirmCallback);
        overlay.attr("data-jv-cancel-callback", cancelCallback);

        // The inline width comes straight from maxWidth, which defaults to 500, so the style
        // becomes "max-width:500px".
        RenderNode panel = RenderNode.element("j-dialog-panel")
                .css("j-dialog-panel")
                .attr("style", "max-width:" + maxWidth + "px");

        // For example, an ERROR dialog with no icon set uses "error". A DEFAULT dialog with no
        // icon and no title gets no header at all.
        String resolvedIcon = icon.isBlank() ? type.icon : icon;
        if (!title.isEmpty() || !resolvedIcon.isEmpty()) {
            RenderNode header = RenderNode.element("j-dialog-header").css("j-dialog-header").css("j-dialog__header");
            if (!resolvedIcon.isEmpty()) {
                // The icon name becomes the span's text, and the icon-font class renders that name
                // as a glyph.
                header.child(RenderNode.element("span").css("j-dialog__icon material-symbols-rounded")
                        .textChild(resolvedIcon));
            }
            if (!title.isEmpty()) {
                header.child(RenderNode.element("j-dialog-title").css("j-dialog-title").textChild(title));
            }
            panel.child(header);
        }

        RenderNode contentNode = RenderNode.element("j-dialog-content")
                .css("j-dialog-content")
                .attr("data-jv-slot", "default");
        // The text goes first, then the body children in the order they were added.
        if (!content.isEmpty()) contentNode.textChild(content);
        for (RenderNode child : body) contentNode.child(child);
        // The content region is left out when there is no text and no children, unless the type is
        // CUSTOM.
        if (!content.isEmpty() || !body.isEmpty()) {
            panel.child(contentNode);
        } else if (type == Type.CUSTOM) {
            // An empty custom dialog still gets a content region holding a slot element.
            panel.child(contentNode.child(RenderNode.element("slot")));
        }

        RenderNode actionNode = RenderNode.element("j-dialog-footer")
                .css("j-dialog-footer")
                .css("j-dialog-actions")
                .attr("data-jv-slot", "actions");
        // Caller actions replace the default buttons entirely, so the label settings and the
        // CONFIRMATION rule have no effect then.
        if (!actions.isEmpty()) {
            for (RenderNode action : actions) actionNode.child(action);
        } else {
            // For example, type(CONFIRMATION) with no cancel label still gets a Cancel button
            // labelled "Cancel".
            if (!cancelLabel.isEmpty() || type == Type.CONFIRMATION) {
                actionNode.child(button(cancelLabel.isEmpty() ? "Cancel" : cancelLabel, "dialog-cancel", "j-button j-button--text"));
            }
            // A null or blank confirm label falls back to "OK".
            actionNode.child(button(confirmLabel == null || confirmLabel.isBlank() ? "OK" : confirmLabel, "dialog-ok", "j-button j-button--filled"));
        }
        panel.child(actionNode);

        return overlay.child(panel);
    }

    private static RenderNode button(String label, String action, String css) {
        // The custom button element gets a button role and tabindex 0 so it can take focus. Its
        // data-jv-action is "dialog-cancel" or "dialog-ok".
        return RenderNode.element("j-button").css(css)
                .attr("type", "button")
                .attr("role", "button")
                .attr("tabindex", "0")
                .attr("data-jv-action", action).textChild(label);
    }
}
