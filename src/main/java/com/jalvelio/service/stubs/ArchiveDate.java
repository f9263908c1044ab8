package com.jalvelio.service.stubs;

import com.jalvelio.backup.BackupDate;

import java.time.Instant;

/**
 * The date of an archive, to the second. Its string form is the one of a backup date
 * (yyyyMMddHHmmss in UTC) and names the archive's folder and layout file.
 */
public final class ArchiveDate {
    private final BackupDate date;

    public ArchiveDate(Instant date) {
        this.date = BackupDate.fromInstant(date);
    }

    /**
     * The instant of an archive date's string form.
     */
    public static Instant getDate(String asString) {
        return BackupDate.getDate(asString);
    }

    public Instant toInstant() {
        return date.toInstant();
    }

    public String asString() {
        return date.asString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArchiveDate && date.equals(((ArchiveDate) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
