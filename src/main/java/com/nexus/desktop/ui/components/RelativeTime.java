package com.nexus.desktop.ui.components;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * "5 minutes ago" style text for API timestamps; the Messages list uses the same wording.
 */
public final class RelativeTime {

    private static final DateTimeFormatter ABSOLUTE_FORMAT =
            DateTimeFormatter.ofPattern("MMM d, HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter SPACED_LOCAL_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private RelativeTime() {}

    /**
     * Null or blank gives "". A value that does not parse is returned as it came, so the label
     * still shows what the server sent. Times in the future show "just now", and from 7 days on
     * the absolute date is shown in the system time zone.
     */
    public static String describe(String isoTimestamp) {
        if (isoTimestamp == null || isoTimestamp.isBlank()) return "";
        Instant instant = parse(isoTimestamp.trim());
        return instant == null ? isoTimestamp : describe(instant);
    }

    /**
     * The wording for an instant (null gives ""). Integer division truncates: 119s gives
     * "1 minute ago".
     */
    public static String describe(Instant instant) {
        if (instant == null) return "";
        long seconds = Math.max(0, Duration.between(instant, Instant.now()).getSeconds());
        if (seconds < 60) return "just now";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        long hours = minutes / 60;
        if (hours < 24) return hours + (hours == 1 ? " hour ago" : " hours ago");
        long days = hours / 24;
        if (days < 7) return days + (days == 1 ? " day ago" : " days ago");
        return ABSOLUTE_FORMAT.format(instant);
    }

    /**
     * Tries an instant with "Z", then one with an offset, then a zone-less date-time (ISO or
     * "yyyy-MM-dd HH:mm:ss") taken as UTC. Returns null when none of them fit.
     */
    private static Instant parse(String value) {
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            // try the next form
        }
        try {
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException ignored) {
            // try the next form
        }
        try {
            return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
            // try the next form
        }
        try {
            return LocalDateTime.parse(value, SPACED_LOCAL_FORMAT).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
