/*
 * Builds a calendar render tree in month, week or agenda layout from fluent settings and a list of
 * events. The setters only store values. renderNode reads them all on each call: it takes the
 * visible month from the anchor date, adds a header, then adds either an agenda list or a weekday
 * row plus a day grid, and appends any extra children last. Both the grid and the agenda order
 * events by date and then title. Events and children only accumulate, so repeated renders of one
 * instance include everything added so far.
 */
package io.melsaren.ui.components;

import io.melsaren.ui.core.JvComponent;
import io.melsaren.ui.core.RenderNode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Month, week, and agenda calendar renderer. */
public final class JCalendar implements JvComponent {
    /**
     * Each token feeds both the j-calendar--token CSS modifier and the data-view attribute.
     */
    public enum View {
        MONTH("month"),
        WEEK("week"),
        AGENDA("agenda");

        private final String token;

        View(String token) {
            this.token = token;
        }

        String token() {
            return token;
        }
    }

    /**
     * Null events are skipped on add and nothing removes entries, so every render sees all events
     * added so far.
     */
    private final List<JCalendarEvent> events = new ArrayList<>();
    private final List<RenderNode> children = new ArrayList<>();
    /**
     * The month of this date drives month and agenda views. In week view the day itself picks the
     * week, and its month still decides which cells count as outside.
     */
    private LocalDate anchor;
    private View view = View.MONTH;
    private DayOfWeek firstDayOfWeek = DayOfWeek.MONDAY;
    private Locale locale = Locale.ENGLISH;
    private LocalDate selected;
    private LocalDate today;
    private LocalDate min;
    private LocalDate max;
    private String title = "";
    private String ariaLabel = "Calendar";
    private boolean navigation = true;
    private boolean dense = false;
    private boolean bordered = false;
    /**
     * Kept at zero or above by eventLimit(int). Zero hides every event in a cell and shows only
     * the "+N more" marker.
     */
    private int eventLimit = 3;

    private JCalendar(LocalDate anchor) {
        this.anchor = anchor;
    }

    /** Creates a calendar for the current month. */
    public static JCalendar create() {
        return new JCalendar(LocalDate.now());
    }

    /** Creates a calendar for the provided {@code yyyy-MM} value. */
    public static JCalendar month(String yearMonth) {
        // Only yyyy-MM is accepted here, and the anchor becomes the first day of that month.
        return new JCalendar(YearMonth.parse(yearMonth).atDay(1));
    }

    /** Creates a calendar that renders the week containing {@code date}. */
    public static JCalendar week(String date) {
        // Needs a full yyyy-MM-dd date, because the day picks which week is shown.
        return new JCalendar(LocalDate.parse(date)).view(View.WEEK);
    }

    /** Creates an agenda calendar for the provided month or date. */
    public static JCalendar agenda(String yearMonthOrDate) {
        return new JCalendar(parseAnchor(yearMonthOrDate)).view(View.AGENDA);
    }

    /** Sets the visible month or anchor date using {@code yyyy-MM} or {@code yyyy-MM-dd}. */
    public JCalendar value(String yearMonthOrDate) {
        anchor = parseAnchor(yearMonthOrDate);
        return this;
    }

    /** Sets the calendar view mode. */
    public JCalendar view(View view) {
        // A null view resets to MONTH rather than keeping the current view.
        this.view = view == null ? View.MONTH : view;
        return this;
    }

    /** Marks a selected date using {@code yyyy-MM-dd}. */
    public JCalendar selected(String date) {
        selected = LocalDate.parse(date);
        return this;
    }

    /** Marks today using {@code yyyy-MM-dd}. */
    public JCalendar today(String date) {
        today = LocalDate.parse(date);
        return this;
    }

    /** Sets the inclusive minimum enabled date. */
    public JCalendar min(String date) {
        // Inclusive because isBeforeMin and isAfterMax use strict comparisons, so the bound date
        // itself stays enabled.
        min = LocalDate.parse(date);
        return this;
    }

    /** Sets the inclusive maximum enabled date. */
    public JCalendar max(String date) {
        max = LocalDate.parse(date);
        return this;
    }

    /** Sets the first weekday shown in the calendar grid. */
    public JCalendar firstDayOfWeek(DayOfWeek firstDayOfWeek) {
        if (firstDayOfWeek != null) {
            this.firstDayOfWeek = firstDayOfWeek;
        }
        return this;
    }

    /** Uses Sunday as the first week column. */
    public JCalendar sundayStart() {
        return firstDayOfWeek(DayOfWeek.SUNDAY);
    }

    /** Sets the locale used for weekday labels and default month titles. */
    public JCalendar locale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
        return this;
    }

    /** Sets a custom calendar title. Use {@link #navigation(boolean)} to hide default controls. */
    public JCalendar title(String title) {
        // When JComponentSupport.hasText rejects this value, renderHeader falls back to
        // defaultTitle.
        this.title = title;
        return this;
    }

    /** Sets an accessible label for the calendar surface. */
    public JCalendar ariaLabel(String ariaLabel) {
        this.ariaLabel = ariaLabel;
        return this;
    }

    /** Shows or hides calendar navigation controls. */
    public JCalendar navigation(boolean navigation) {
        this.navigation = navigation;
        return this;
    }

    /** Enables the compact calendar CSS variant. */
    public JCalendar dense(boolean dense) {
        this.dense = dense;
        return this;
    }

    /** Adds structural boundaries to day cells. */
    public JCalendar bordered(boolean bordered) {
        this.bordered = bordered;
        return this;
    }

    /** Sets the maximum events rendered in one month/week day cell. */
    public JCalendar eventLimit(int eventLimit) {
        // Negative limits clamp to zero.
        this.eventLimit = Math.max(0, eventLimit);
        return this;
    }

    /** Adds a simple date event. */
    public JCalendar event(String date, String title) {
        return event(JCalendarEvent.of(date, title));
    }

    /** Adds a calendar event renderer. */
    public JCalendar event(JCalendarEvent event) {
        if (event != null) {
            events.add(event);
        }
        return this;
    }

    /** Adds optional content below the calendar grid. */
    public JCalendar child(RenderNode child) {
        if (child != null) {
            children.add(child);
        }
        return this;
    }

    @Override
    public RenderNode renderNode() {
        // Derived once per render and passed down. It sets data-value and, through renderDay, the
        // outside flag for each cell.
        YearMonth month = YearMonth.from(anchor);
        RenderNode root = RenderNode.element("div")
                .css("j-calendar")
                .css("j-calendar--" + view.token())
                .attr("data-jv-component", "calendar")
                .attr("data-view", view.token())
                .attr("data-value", month.toString())
                .attr("data-first-day-of-week", firstDayOfWeek.toString())
                .attr("role", "application")
                .attr("aria-label", ariaLabel);
        if (dense) {
            root.css("j-calendar--dense");
        }
        if (bordered) {
            root.css("j-calendar--bordered");
        }
        if (selected != null) {
            root.attr("data-selected", selected.toString());
        }
        if (today != null) {
            root.attr("data-today", today.toString());
        }
        if (min != null) {
            root.attr("data-min", min.toString());
        }
        if (max != null) {
            root.attr("data-max", max.toString());
        }
        root.child(renderHeader(month));
        if (view == View.AGENDA) {
            root.child(renderAgenda(month));
        } else {
            // Month view starts on the first weekday column on or before the 1st, so the leading
            // cells belong to the previous month.
            LocalDate start = view == View.WEEK ? startOfWeek(anchor) : monthStart(month);
            // 42 cells make six weeks. That covers any month, since at most 6 leading days plus 31
            // days is 37 cells. The trailing cells spill into the next month.
            int days = view == View.WEEK ? 7 : 42;
            root.child(renderWeekdayHeader());
            root.child(renderGrid(start, days, month));
        }
        // Extra children always come after the grid or agenda, in insertion order.
        for (RenderNode child : children) {
            root.child(child);
        }
        return root;
    }

    private RenderNode renderHeader(YearMonth month) {
        RenderNode header = RenderNode.element("div").css("j-calendar__header");
        if (navigation) {
            header.child(calendarButton("previous", "Previous", "chevron_left"));
        }
        // A custom title replaces the default only when it has text. Otherwise the week range or
        // localized month name is shown.
        header.child(RenderNode.element("div")
                .css("j-calendar__title")
                .attr("aria-live", "polite")
                .textChild(JComponentSupport.hasText(title) ? title : defaultTitle(month)));
        if (navigation) {
            // Buttons only carry data-jv-calendar-action tokens (previous, today, next). No
            // handling happens in this class.
            header.child(calendarButton("today", "Today", "today"));
            header.child(calendarButton("next", "Next", "chevron_right"));
        }
        return header;
    }

    private RenderNode calendarButton(String action, String label, String icon) {
        return RenderNode.element("button")
                .css("j-calendar__nav")
                .attr("type", "button")
                .attr("data-jv-calendar-action", action)
                .attr("aria-label", label)
                .child(RenderNode.element("span").css("material-symbols-rounded").textChild(icon));
    }

    private RenderNode renderWeekdayHeader() {
        RenderNode row = RenderNode.element("div").css("j-calendar__weekdays").attr("role", "row");
        for (int i = 0; i < 7; i++) {
            // DayOfWeek.plus wraps around, so a Sunday start yields Sunday, Monday, and on through
            // Saturday.
            DayOfWeek day = firstDayOfWeek.plus(i);
            row.child(RenderNode.element("div")
                    .css("j-calendar__weekday")
                    .attr("role", "columnheader")
                    .textChild(day.getDisplayName(TextStyle.SHORT_STANDALONE, locale)));
        }
        return row;
    }

    private RenderNode renderGrid(LocalDate start, int days, YearMonth activeMonth) {
        // Events are regrouped on every render. Days without events get an empty list instead of
        // null.
        Map<LocalDate, java.util.List<JCalendarEvent>> byDate = eventsByDate();
        RenderNode grid = RenderNode.element("div").css("j-calendar__grid").attr("role", "grid");
        for (int i = 0; i < days; i++) {
            LocalDate date = start.plusDays(i);
            grid.child(renderDay(date, activeMonth, byDate.getOrDefault(date, java.util.List.of())));
        }
        return grid;
    }

    private RenderNode renderDay(LocalDate date, YearMonth activeMonth, java.util.List<JCalendarEvent> dayEvents) {
        // activeMonth is the anchor's month even in week view, so a week that crosses a month
        // boundary marks the other month's days as outside.
        boolean outside = !YearMonth.from(date).equals(activeMonth);
        boolean isSelected = selected != null && selected.equals(date);
        boolean isToday = today != null && today.equals(date);
        // A day is disabled when it falls outside the inclusive min and max range. Either bound
        // may be absent.
        boolean isDisabled = isBeforeMin(date) || isAfterMax(date);
        RenderNode cell = RenderNode.element("div")
                .css("j-calendar__day")
                .attr("role", "gridcell")
                .attr("data-date", date.toString())
                .attr("aria-selected", isSelected ? "true" : null);
        if (outside) {
            cell.css("j-calendar__day--outside");
        }
        if (isSelected) {
            cell.css("j-calendar__day--selected");
        }
        if (isToday) {
            cell.css("j-calendar__day--today");
        }
        if (isDisabled) {
            cell.css("j-calendar__day--disabled").attr("aria-disabled", "true");
        }
        // Only the selected day's button gets tabindex 0. With no selection, or a selection
        // outside the shown range, every day button is -1.
        cell.child(RenderNode.element("button")
                .css("j-calendar__day-button")
                .attr("type", "button")
                .attr("tabindex", isSelected ? "0" : "-1")
                .attr("data-jv-calendar-date", date.toString())
                .attr("disabled", isDisabled)
                .attr("aria-label", date.format(DateTimeFormatter.ISO_LOCAL_DATE))
                .textChild(String.valueOf(date.getDayOfMonth())));
        if (!dayEvents.isEmpty()) {
            RenderNode list = RenderNode.element("div").css("j-calendar__events").attr("role", "list");
            // Example: with 5 events and a limit of 3, three are rendered and "+2 more" follows.
            // With a limit of 0, none are rendered and "+5 more" follows.
            int visible = Math.min(dayEvents.size(), eventLimit);
            for (int i = 0; i < visible; i++) {
                list.child(dayEvents.get(i).renderNode());
            }
            int hidden = dayEvents.size() - visible;
            if (hidden > 0) {
                list.child(RenderNode.element("span").css("j-calendar__more").textChild("+" + hidden + " more"));
            }
            cell.child(list);
        }
        return cell;
    }

    private RenderNode renderAgenda(YearMonth month) {
        RenderNode agenda = RenderNode.element("div").css("j-calendar__agenda").attr("role", "list");
        // Only events in the anchor's month are listed, using the same date-then-title order as
        // the grid.
        java.util.List<JCalendarEvent> visibleEvents = events.stream()
                .filter(item -> YearMonth.from(item.date()).equals(month))
                .sorted(Comparator.comparing(JCalendarEvent::date).thenComparing(item -> item.title()))
                .toList();
        if (visibleEvents.isEmpty()) {
            // Returns early with a single placeholder item, so no date separators are emitted.
            return agenda.child(RenderNode.element("div").css("j-calendar__empty").attr("role", "listitem").textChild("No events"));
        }
        // Starts as null so the first event always opens a separator. Because the list is sorted,
        // each date gets exactly one separator before its events.
        LocalDate currentDate = null;
        for (JCalendarEvent event : visibleEvents) {
            if (!event.date().equals(currentDate)) {
                currentDate = event.date();
                agenda.child(RenderNode.element("div")
                        .css("j-calendar__agenda-date")
                        .attr("role", "separator")
                        .textChild(currentDate.toString()));
            }
            agenda.child(RenderNode.element("div")
                    .css("j-calendar__agenda-item")
                    .attr("role", "listitem")
                    .attr("data-date", event.date().toString())
                    .child(event.renderNode()));
        }
        return agenda;
    }

    private String defaultTitle(YearMonth month) {
        if (view == View.WEEK) {
            // The week title uses ISO date strings and ignores the locale.
            LocalDate start = startOfWeek(anchor);
            LocalDate end = start.plusDays(6);
            return start + " to " + end;
        }
        // The pattern "MMMM yyyy" gives the full month name in the configured locale, followed by
        // the four-digit year.
        return month.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", locale));
    }

    private Map<LocalDate, java.util.List<JCalendarEvent>> eventsByDate() {
        // The LinkedHashMap plus the prior sort keep each day's list in title order for renderDay.
        Map<LocalDate, java.util.List<JCalendarEvent>> byDate = new LinkedHashMap<>();
        events.stream()
                .sorted(Comparator.comparing(JCalendarEvent::date).thenComparing(item -> item.title()))
                .forEach(event -> byDate.computeIfAbsent(event.date(), ignored -> new ArrayList<>()).add(event));
        return byDate;
    }

    private LocalDate startOfWeek(LocalDate date) {
        // floorMod keeps the offset in 0 to 6, where % could go negative. Example: a Wednesday (3)
        // with a Sunday start (7) gives floorMod(-4, 7) = 3, stepping back to Sunday. With a
        // Monday start (1) it gives 2.
        int offset = Math.floorMod(date.getDayOfWeek().getValue() - firstDayOfWeek.getValue(), 7);
        return date.minusDays(offset);
    }

    private LocalDate monthStart(YearMonth month) {
        // This is the weekday-column start of the week holding the 1st, which may lie in the
        // previous month.
        return startOfWeek(month.atDay(1));
    }

    private boolean isBeforeMin(LocalDate date) {
        return min != null && date.isBefore(min);
    }

    private boolean isAfterMax(LocalDate date) {
        return max != null && date.isAfter(max);
    }

    private static LocalDate parseAnchor(String yearMonthOrDate) {
        // Null or blank input falls back to today from the system clock.
        if (yearMonthOrDate == null || yearMonthOrDate.isBlank()) {
            return LocalDate.now();
        }
        String value = yearMonthOrDate.trim();
        // Length 7 picks the yyyy-MM form and anchors on the 1st. Any other length goes to
        // LocalDate.parse, which throws DateTimeParseException for non-ISO dates.
        return value.length() == 7 ? YearMonth.parse(value).atDay(1) : LocalDate.parse(value);
    }
}
