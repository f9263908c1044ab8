/*
 * Immutable record of five values, read from JSON through the annotated constructor or assembled
 * in code through the nested Builder. Equality and hash cover all five fields, and there is no
 * toString override.
 */
package com.jalvelio.dto.backup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

/**
 * The metadata.json written beside a local copy backup. Built through {@link Builder}; a stale
 * copy keeps its other values.
 */
public class LocalCopyMetadata {

    private final int version;
    private final BackupMode backupMode;
    /**
     * Stored as a nullable string with no date parsing; only getBaseBackupDate wraps it, so null
     * here means empty there.
     */
    private final String baseBackupDate;
    private final long globalThreshold;
    private final boolean stale;

    @JsonCreator
    public LocalCopyMetadata(@JsonProperty("version") int version,
                             @JsonProperty("backupMode") BackupMode backupMode,
                             @JsonProperty("baseBackupDate") String baseBackupDate,
                             @JsonProperty("globalThreshold") long globalThreshold,
                             @JsonProperty("stale") boolean stale) {
        this.version = version;
        this.backupMode = backupMode;
        this.baseBackupDate = baseBackupDate;
        this.globalThreshold = globalThreshold;
        this.stale = stale;
    }

    public int getVersion() {
        return version;
    }

    public BackupMode getBackupMode() {
        return backupMode;
    }

    /** The date of the backup an incremental copy builds on; empty for a full copy. */
    public Optional<String> getBaseBackupDate() {
        return Optional.ofNullable(baseBackupDate);
    }

    public long getGlobalThreshold() {
        return globalThreshold;
    }

    public boolean isStale() {
        return stale;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalCopyMetadata that = (LocalCopyMetadata) o;
        // Primitives and the enum are compared with ==, and the date string with Objects.equals,
        // so two copies with null dates and equal other values match.
        return version == that.version && globalThreshold == that.globalThreshold && stale == that.stale
                && backupMode == that.backupMode && Objects.equals(baseBackupDate, that.baseBackupDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, backupMode, baseBackupDate, globalThreshold, stale);
    }

    /**
     * Mutable helper whose five fields mirror the outer class; each setter returns the same
     * builder so that calls can be chained, and no setter validates its input.
     */
    public static class Builder {
        private int version;
        private BackupMode backupMode;
        private String baseBackupDate;
        private long globalThreshold;
        private boolean stale;

        /**
         * Starts from defaults: version 0, no mode, no date, threshold 0 and not stale.
         */
        public Builder() {
        }

        /** Starts from a copy of the given metadata. */
        public Builder(LocalCopyMetadata source) {
            // Reads the source's private fields directly, so the stored date string is taken as it
            // is; a null source throws NullPointerException.
            this.version = source.version;
            this.backupMode = source.backupMode;
            this.baseBackupDate = source.baseBackupDate;
            this.globalThreshold = source.globalThreshold;
            this.stale = source.stale;
        }

        public Builder version(int version) {
            this.version = version;
            return this;
        }

        public Builder backupMode(BackupMode backupMode) {
            this.backupMode = backupMode;
            return this;
        }

        public Builder baseBackupDate(String baseBackupDate) {
            this.baseBackupDate = baseBackupDate;
            return this;
        }

        public Builder globalThreshold(long globalThreshold) {
            this.globalThreshold = globalThreshold;
            return this;
        }

        public Builder stale(boolean stale) {
            this.stale = stale;
            return this;
        }

        /**
         * Each call makes a new instance from the current fields, so one builder can yield
         * several; for example, new Builder(m).stale(true).build() equals m except that isStale is
         * true.
         */
        public LocalCopyMetadata build() {
            return new LocalCopyMetadata(version, backupMode, baseBackupDate, globalThreshold, stale);
        }
    }
}
