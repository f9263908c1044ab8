package com.jalvelio.backup;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

/**
 * The date of a backup, to the second. Its string form, yyyyMMddHHmmss in UTC, names the backup's
 * folders and files.
 */
public final class BackupDate implements Comparable<BackupDate> {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private final long dateInSeconds;

    public BackupDate(long dateInSeconds) {
        this.dateInSeconds = dateInSeconds;
    }

    public static BackupDate fromInstant(Instant instant) {
        return new BackupDate(instant.getEpochSecond());
    }

    /**
     * The instant of a backup date's string form.
     */
    public static Instant getDate(String asString) {
        return LocalDateTime.parse(asString, FORMAT).toInstant(ZoneOffset.UTC);
    }

    public long getDateInSeconds() {
        return dateInSeconds;
    }

    public Instant toInstant() {
        return Instant.ofEpochSecond(dateInSeconds);
    }

    public String asString() {
        return FORMAT.format(toInstant());
    }

    /** The date in the local time zone, for messages. */
    public String toDisplayString() {
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault()).format(toInstant());
    }

    @Override
    public int compareTo(BackupDate other) {
        return Long.compare(dateInSeconds, other.dateInSeconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupDate && dateInSeconds == ((BackupDate) o).dateInSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(dateInSeconds);
    }

    @Override
    public String toString() {
        return asString();
    }
}
