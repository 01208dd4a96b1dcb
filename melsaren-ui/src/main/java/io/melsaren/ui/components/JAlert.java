/*
 * Builds an alert box render tree whose type picks a modifier class, with an icon span, a message
 * span and an optional dismiss button.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

public final class JAlert implements JvComponent {
    public enum Type { SUCCESS, ERROR, WARNING, INFO }

    private final String message;
    private Type type = Type.INFO;
    private String icon = "info";
    private boolean dismissible = false;

    private JAlert(String message) { this.message = message; }

    /**
     * Each factory pairs a type with a default icon name; calling type later changes only the
     * class, not the icon.
     */
    public static JAlert success(String msg) { return new JAlert(msg).type(Type.SUCCESS).icon("check_circle"); }
    public static JAlert error(String msg) { return new JAlert(msg).type(Type.ERROR).icon("error"); }
    public static JAlert warning(String msg) { return new JAlert(msg).type(Type.WARNING).icon("warning"); }
    public static JAlert info(String msg) { return new JAlert(msg).type(Type.INFO).icon("info"); }

    public JAlert type(Type t) { this.type = t; return this; }
    public JAlert icon(String i) { this.icon = i; return this; }
    public JAlert dismissible(boolean d) { this.dismissible = d; return this; }

    @Override
    public RenderNode renderNode() {
        // The lower-cased enum name gives the modifier, e.g. SUCCESS becomes "j-alert--success".
        String cls = type.name().toLowerCase();
        RenderNode div = RenderNode.element("div")
            .css("j-alert").css("j-alert--" + cls).attr("role", "alert");
        // The icon name becomes the span's text under the material-symbols-rounded class.
        div.child(RenderNode.element("span").css("j-alert__icon material-symbols-rounded").textChild(icon));
        div.child(RenderNode.element("span").css("j-alert__message").textChild(message));
        if (dismissible) {
            // The close button carries only its class, label and text; no click behaviour is
            // attached here.
            div.child(RenderNode.element("button").css("j-alert__close")
                .attr("aria-label", "Dismiss").textChild("×"));
        }
        return div;
    }
}
