package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

/**
 * A chat message bubble. Pair several in a simple column for a conversation view.
 *
 * <pre>{@code
 * JChatMessage.create("Hey, how are you?").name("Jane").sent(false);
 * JChatMessage.create("I'm great!").name("Me").sent(true).stamp("10:42 AM");
 * }</pre>
 */
public final class JChatMessage implements JvComponent {

    private final String text;
    private String name = "";
    private String avatar = "";
    private String stamp = "";
    private boolean sent = false;

    private JChatMessage(String text) {
        this.text = text;
    }

    /** Build a chat message with the given text. */
    public static JChatMessage create(String text) {
        return new JChatMessage(text);
    }

    /** The sender name. */
    public JChatMessage name(String name) {
        this.name = name;
        return this;
    }

    /** The sender avatar image URL. */
    public JChatMessage avatar(String url) {
        this.avatar = url;
        return this;
    }

    /** The timestamp label. */
    public JChatMessage stamp(String ts) {
        this.stamp = ts;
        return this;
    }

    /** Whether the message was sent by the current user. */
    public JChatMessage sent(boolean flag) {
        this.sent = flag;
        return this;
    }

    @Override
    public RenderNode renderNode() {
        RenderNode wrap = RenderNode.element("div")
                .css("j-chat-message")
                .css(sent ? "j-chat-message--sent" : "j-chat-message--received");
        // The avatar appears only when a URL is set; its alt is the sender name, empty when no
        // name is given.
        if (!avatar.isEmpty()) {
            wrap.child(RenderNode.element("img")
                    .css("j-chat-message__avatar")
                    .attr("src", avatar).attr("alt", name).attr("loading", "lazy"));
        }
        RenderNode content = RenderNode.element("div").css("j-chat-message__content");
        if (!name.isEmpty()) {
            content.child(RenderNode.element("span").css("j-chat-message__name").textChild(name));
        }
        // The bubble is always rendered, with the name before it and the stamp after it.
        content.child(RenderNode.element("div").css("j-chat-message__bubble").textChild(text));
        if (!stamp.isEmpty()) {
            content.child(RenderNode.element("span").css("j-chat-message__stamp").textChild(stamp));
        }
        // The avatar precedes the content for both directions; only the modifier class differs.
        return wrap.child(content);
    }
}
