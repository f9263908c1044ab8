/*
 * Identifies a stored backup by type, path and whole-second date. Equality, hashing and ordering
 * all use exactly these three fields, so sorting and hash lookups agree on what counts as the same
 * backup.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.time.Instant;

import javax.annotation.Nonnull;

public class BackupDescriptor implements Comparable<BackupDescriptor> {
    private final StoragePlatformBackupType type;
    private final long dateInSeconds;
    private final String path;

    /**
     * getEpochSecond drops the sub-second part, so an instant of 1.9 seconds is stored as 1.
     * getDate then gives back 1 second, not the original instant.
     */
    public BackupDescriptor(StoragePlatformBackupType type, String path,
                            Instant date) {
        this(type, path, date.getEpochSecond());
    }

    public BackupDescriptor(StoragePlatformBackupType type, String path,
                            long dateInSeconds) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(path, "path");
        // Dates before the epoch are rejected, so every stored date is at least 0.
        Preconditions.checkArgument(dateInSeconds >= 0,
                "date %s must be non-negative", dateInSeconds);
        this.type = type;
        this.path = path;
        this.dateInSeconds = dateInSeconds;
    }

    public StoragePlatformBackupType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public long getDateInSeconds() {
        return dateInSeconds;
    }

    public Instant getDate() {
        return Instant.ofEpochSecond(dateInSeconds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison means a subclass instance is never equal to a plain descriptor.
        if (o == null || getClass() != o.getClass()) return false;

        BackupDescriptor that = (BackupDescriptor) o;

        if (dateInSeconds != that.dateInSeconds) return false;
        if (type != that.type) return false;
        if (!path.equals(that.path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // The standard fold of a long into an int XORs its high and low halves.
        result = 31 * result + (int) (dateInSeconds ^ (dateInSeconds >>> 32));
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public int compareTo(@Nonnull BackupDescriptor other) {
        // Ordering is by date first, so a list sorts oldest first. Ties are broken by the type's
        // natural order and then by path, giving 0 only when equals is true.
        return ComparisonChain.start()
                .compare(dateInSeconds, other.getDateInSeconds())
                .compare(type, other.getType())
                .compare(path, other.getPath())
                .result();
    }

    @Override
    public String toString() {
        return "BackupDescriptor{" +
                "type=" + type +
                ", dateInSeconds=" + dateInSeconds +
                ", path='" + path + '\'' +
                '}';
    }
}
