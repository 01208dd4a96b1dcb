/*
 * Builds a command palette as a render tree. Commands are collected in insertion order through the
 * fluent builder, and query() sets the filter text. renderNode() asks matches() for the visible
 * subset and emits a combobox wrapper holding a search field and a listbox. Null inputs are stored
 * as empty strings, and renderNode() treats an empty string as "leave this element out". Nothing
 * is built until renderNode() runs, so setters may be called in any order beforehand.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Command-palette command bar built with a typed builder.
 *
 * <p>A command bar renders a text input and a filtered listbox of commands. The input
 * holds the current query; the list is filtered by label / id substring,
 * case-insensitive. An empty query shows all commands. Each command carries an
 * identifier, a label, an optional group, an optional icon and an optional keyboard
 * shortcut hint. The first shown command is marked as the active option.
 */
public final class JCommandBar implements JvComponent {

    /** One command in the bar. */
    public static final class Command {
        /**
         * The id and label are stored exactly as passed, with no trimming or null replacement,
         * unlike the optional fields below.
         */
        final String id;
        final String label;
        /**
         * An empty string here means "no shortcut", and renderNode() then emits no kbd element;
         * the same holds for group and icon.
         */
        String shortcut = "";
        String group = "";
        String icon = "";

        private Command(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public static Command of(String id, String label) {
            return new Command(id, label);
        }

        /**
         * Null becomes "" and surrounding whitespace is trimmed, so " ⌘P " renders as "⌘P" and a
         * blank string counts as absent.
         */
        public Command shortcut(String s) { shortcut = s == null ? "" : s.trim(); return this; }

        public Command group(String g) { group = g == null ? "" : g.trim(); return this; }

        public Command icon(String i) { icon = i == null ? "" : i.trim(); return this; }
    }

    /**
     * Insertion order is display order, and the same Command may be added more than once.
     */
    private final java.util.List<Command> commands = new ArrayList<>();
    private String placeholder = "Type a command or search…";
    /**
     * Because query() trims, a whitespace-only query behaves like an empty one and shows every
     * command.
     */
    private String query = "";
    private String shortcutHint = "⌘K";

    private JCommandBar() {
    }

    public static JCommandBar create() {
        return new JCommandBar();
    }

    public JCommandBar command(Command c) {
        if (c != null) {
            commands.add(c);
        }
        return this;
    }

    /**
     * Unlike the other setters, the placeholder is not trimmed, so its spacing reaches the input
     * attribute unchanged.
     */
    public JCommandBar placeholder(String p) { placeholder = p == null ? "" : p; return this; }

    public JCommandBar query(String q) { query = q == null ? "" : q.trim(); return this; }

    public JCommandBar shortcutHint(String hint) { shortcutHint = hint == null ? "" : hint.trim(); return this; }

    /** Commands matching {@link #query} (case-insensitive substring of label / id). */
    public java.util.List<Command> matches() {
        if (query.isEmpty()) {
            // With no query, this returns an unmodifiable snapshot; the filtered branch returns a
            // new mutable ArrayList, so callers should not rely on either behaviour.
            return java.util.List.copyOf(commands);
        }
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale. For
        // example, the query "Op" becomes "op" and matches the label "Open file".
        String needle = query.toLowerCase(Locale.ROOT);
        java.util.List<Command> out = new ArrayList<>();
        for (Command c : commands) {
            // The label is tested first, then the id; a command that matches both is still added
            // only once.
            if (c.label.toLowerCase(Locale.ROOT).contains(needle)
                    || c.id.toLowerCase(Locale.ROOT).contains(needle)) {
                out.add(c);
            }
        }
        return out;
    }

    @Override
    public RenderNode renderNode() {
        // aria-expanded is fixed at "true" because the listbox is always rendered, even when
        // nothing matches.
        RenderNode wrap = RenderNode.element("div")
                .css("j-command-bar")
                .attr("data-jv-command-bar", true)
                .attr("role", "combobox")
                .attr("aria-haspopup", "listbox")
                .attr("aria-expanded", "true");

        RenderNode field = RenderNode.element("div").css("j-command-bar__field");
        field.child(RenderNode.element("span").css("j-command-bar__icon")
                .attr("aria-hidden", "true").textChild("⌕"));
        field.child(RenderNode.element("input")
                .css("j-command-bar__input")
                .attr("type", "text")
                .attr("placeholder", placeholder)
                .attr("aria-label", "Command")
                .attr("autocomplete", "off")
                .attr("data-jv-command-input", true)
                .attr("value", query));
        if (!shortcutHint.isEmpty()) {
            field.child(RenderNode.element("kbd").css("j-command-bar__hint").textChild(shortcutHint));
        }
        wrap.child(field);

        RenderNode list = RenderNode.element("ul")
                .css("j-command-bar__list")
                .attr("role", "listbox")
                .attr("aria-label", "Commands");
        // matches() is evaluated once per render, so the items and the active flag come from the
        // same snapshot.
        java.util.List<Command> shown = matches();
        if (shown.isEmpty()) {
            list.child(RenderNode.element("li").css("j-command-bar__empty")
                    .attr("role", "presentation").textChild("No commands found"));
        } else {
            // Only the first shown command gets aria-selected="true" and the active class; three
            // matches give true, false, false.
            boolean first = true;
            for (Command c : shown) {
                RenderNode item = RenderNode.element("li")
                        .css("j-command-bar__item")
                        .attr("role", "option")
                        .attr("data-jv-command", c.id)
                        .attr("aria-selected", first ? "true" : "false");
                if (first) {
                    item.css("j-command-bar__item--active");
                }
                first = false;
                // Children are appended in a fixed order: icon, label, group, shortcut, each
                // optional part skipped when empty.
                if (!c.icon.isEmpty()) {
                    item.child(RenderNode.element("span").css("j-command-bar__item-icon")
                            .attr("aria-hidden", "true").textChild(c.icon));
                }
                item.child(RenderNode.element("span").css("j-command-bar__item-label").textChild(c.label));
                if (!c.group.isEmpty()) {
                    item.child(RenderNode.element("span").css("j-command-bar__item-group").textChild(c.group));
                }
                if (!c.shortcut.isEmpty()) {
                    item.child(RenderNode.element("kbd").css("j-command-bar__item-shortcut").textChild(c.shortcut));
                }
                list.child(item);
            }
        }
        wrap.child(list);

        return wrap;
    }
}
