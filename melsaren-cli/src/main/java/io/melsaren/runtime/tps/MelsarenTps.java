/*
 * Resolves a TPS string: a non-blank value is returned trimmed, and anything else becomes a stamp
 * formatted from a timestamp. Every input that lacks a usable timestamp falls back to the current
 * clock, whether it is null, blank or unparseable ISO text, so no resolve overload throws on bad
 * input.
 */
package io.melsaren.runtime.tps;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * Runtime-side TPS resolver.
 *
 * <p>A blank value falls back to a stamp built from the timestamp:
 * tps://T:TPS.yYYYY.MMM.WWW.DDD.HHH.mmm.sss, where the week is the ISO week of the week-based year.</p>
 */
public final class MelsarenTps {
    private MelsarenTps() {
    }

    public static String now() {
        return forTimestamp(OffsetDateTime.now());
    }

    public static String resolve(String value) {
        return resolve(value, OffsetDateTime.now());
    }

    public static String resolve(String value, String isoTimestamp) {
        return resolve(value, parseTimestamp(isoTimestamp));
    }

    /**
     * Surrounding whitespace is stripped, so "  abc " comes back as "abc", while null, "" and "
     * " all fall through to a generated stamp.
     */
    public static String resolve(String value, OffsetDateTime timestamp) {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.isBlank()) {
            return normalized;
        }
        return forTimestamp(timestamp == null ? OffsetDateTime.now() : timestamp);
    }

    public static String forTimestamp(OffsetDateTime timestamp) {
        OffsetDateTime safeTimestamp = timestamp == null ? OffsetDateTime.now() : timestamp;
        // The week comes from the ISO week-based year but the year field uses the calendar year,
        // so early January days can print W52 or W53 next to the new year.
        int week = safeTimestamp.get(WeekFields.ISO.weekOfWeekBasedYear());
        // Locale.ROOT keeps the digits ASCII. Fractional seconds and the offset are not printed,
        // so two instants in the same second, or at the same local time in different offsets, give
        // the same stamp.
        return String.format(
                Locale.ROOT,
                "tps://T:TPS.y%04d.M%02d.W%02d.D%02d.H%02d.m%02d.s%02d",
                safeTimestamp.getYear(),
                safeTimestamp.getMonthValue(),
                week,
                safeTimestamp.getDayOfMonth(),
                safeTimestamp.getHour(),
                safeTimestamp.getMinute(),
                safeTimestamp.getSecond()
        );
    }

    /**
     * The text must carry an offset, such as "...T10:15:30+02:00". Text without one fails
     * ISO_OFFSET_DATE_TIME and quietly becomes now.
     */
    private static OffsetDateTime parseTimestamp(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isBlank()) {
            return OffsetDateTime.now();
        }
        try {
            return OffsetDateTime.parse(normalized, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException invalid) {
            return OffsetDateTime.now();
        }
    }
}
