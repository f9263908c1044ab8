package com.jalvelio.util.type;

import java.util.Objects;

/**
 * A time of day to the minute, written "H:mm" in 24 hour form, e.g. "18:00".
 */
public final class HourMinute implements Comparable<HourMinute> {
    /** The default backup time: six in the evening. */
    public static final HourMinute SUPPER_TIME = new HourMinute(18, 0);

    private final int hour;
    private final int minute;

    public HourMinute(int hour, int minute) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Not a time of day: " + hour + ":" + minute);
        }
        this.hour = hour;
        this.minute = minute;
    }

    /**
     * Parses "H:mm" (surrounding blanks ignored) from a value's string form; an HourMinute is
     * returned as it is.
     *
     * @return null for null or blank text
     * @throws NumberFormatException when the text is not such a time
     */
    public static HourMinute valueOf(Object value) {
        if (value instanceof HourMinute) {
            return (HourMinute) value;
        }
        String text = value != null ? value.toString() : null;
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String[] parts = text.trim().split(":");
        if (parts.length != 2) {
            throw new NumberFormatException("Not a time of day: \"" + text + "\"");
        }
        try {
            return new HourMinute(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
        } catch (NumberFormatException e) {
            throw e;
        } catch (IllegalArgumentException e) {
            throw new NumberFormatException(e.getMessage());
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public int compareTo(HourMinute other) {
        return Integer.compare(hour * 60 + minute, other.hour * 60 + other.minute);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HourMinute && ((HourMinute) o).hour == hour && ((HourMinute) o).minute == minute;
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute);
    }

    /** The stored form, as read by {@link #valueOf}. */
    public String stream() {
        return toString();
    }

    @Override
    public String toString() {
        return String.format("%d:%02d", hour, minute);
    }
}
