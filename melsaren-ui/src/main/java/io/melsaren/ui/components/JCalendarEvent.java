package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.time.LocalDate;
import java.util.Objects;

/** Event renderer used by {@link JCalendar}. */
public final class JCalendarEvent implements JvComponent {
    private final LocalDate date;
    private String id = "";
    private String title;
    private String start = "";
    private String end = "";
    private String color = "";
    private String description = "";
    private String href = "";
    private boolean allDay = true;
    private boolean disabled = false;
    private RenderNode content;

    private JCalendarEvent(LocalDate date, String title) {
        // A date is required, because the calendar sorts, groups and filters events by it.
        this.date = Objects.requireNonNull(date, "date");
        // The title is never null. The calendar's title comparator relies on this when ordering
        // events.
        this.title = title == null ? "" : title;
    }

    /** Creates an event from an ISO date and title. */
    public static JCalendarEvent of(String date, String title) {
        return new JCalendarEvent(LocalDate.parse(date), title);
    }

    /** Creates an event from a date and title. */
    public static JCalendarEvent of(LocalDate date, String title) {
        return new JCalendarEvent(date, title);
    }

    /** Sets the event identifier. */
    public JCalendarEvent id(String id) {
        this.id = id;
        return this;
    }

    /** Sets the event label. */
    public JCalendarEvent title(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    /** Marks the event as a timed event with a display start/end range. */
    public JCalendarEvent time(String start, String end) {
        // Setting a time switches the event to timed. A later allDay(true) hides the range but
        // keeps start and end stored.
        this.start = start == null ? "" : start;
        this.end = end == null ? "" : end;
        this.allDay = false;
        return this;
    }

    /** Sets the event color. */
    public JCalendarEvent color(String color) {
        this.color = color;
        return this;
    }

    /** Sets accessible event details. */
    public JCalendarEvent description(String description) {
        this.description = description;
        return this;
    }

    /** Turns the event into a link. */
    public JCalendarEvent href(String href) {
        this.href = href;
        return this;
    }

    /** Sets whether this event is rendered as an all-day event. */
    public JCalendarEvent allDay(boolean allDay) {
        this.allDay = allDay;
        return this;
    }

    /** Marks the event unavailable for user interaction. */
    public JCalendarEvent disabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    /** Replaces the event body with custom content. */
    public JCalendarEvent content(RenderNode content) {
        this.content = content;
        return this;
    }

    LocalDate date() {
        return date;
    }

    String title() {
        return title;
    }

    @Override
    public RenderNode renderNode() {
        // A non-blank href turns the whole event into an anchor element instead of a div.
        String tag = JComponentSupport.hasText(href) ? "a" : "div";
        RenderNode node = RenderNode.element(tag)
                .css("j-calendar-event")
                .attr("role", "listitem")
                .attr("data-date", date.toString())
                .attr("data-title", title);
        if (JComponentSupport.hasText(id)) {
            node.attr("data-event-id", id);
        }
        if (JComponentSupport.hasText(href)) {
            node.attr("href", href);
        }
        if (allDay) {
            node.css("j-calendar-event--all-day").attr("data-all-day", "true");
        } else {
            node.css("j-calendar-event--timed")
                    .attr("data-start", start)
                    .attr("data-end", end);
        }
        if (disabled) {
            node.css("j-calendar-event--disabled").attr("aria-disabled", "true");
        }
        if (JComponentSupport.hasText(description)) {
            // The accessible name combines title and description only when a description has text;
            // otherwise no aria-label is set.
            node.attr("aria-label", title + ". " + description);
        }
        JComponentSupport.color(node, "j-calendar-event", color);
        // Custom content replaces the time and title spans, but all attributes and classes set
        // above still apply.
        if (content != null) {
            return node.child(content);
        }
        if (!allDay && JComponentSupport.hasText(start)) {
            // The range renders as "start-end". With only an end, no time span is shown at all,
            // because start must have text.
            String timeText = JComponentSupport.hasText(end) ? start + "-" + end : start;
            node.child(RenderNode.element("span").css("j-calendar-event__time").textChild(timeText));
        }
        node.child(RenderNode.element("span").css("j-calendar-event__title").textChild(title));
        return node;
    }
}
