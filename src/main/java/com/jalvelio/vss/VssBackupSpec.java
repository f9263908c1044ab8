/*
 * Value object describing how a VSS backup is initialized: backup type, system state flag, whether
 * writers are enabled, and which writer ids are named. Factories cover common setups. Equality
 * compares every field, including the writer ids by content.
 */
package com.jalvelio.vss;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.UUID;

public class VssBackupSpec {
    private VssBackupType type;
    private boolean systemState;
    private boolean writersEnabled;
    /**
     * Private copy of the caller's array, copied again on the way out, so no caller can change it.
     */
    private UUID[] writers;

    public static VssBackupSpec discoverAll() {
        // Full backup with writers on and no specific writers named.
        return new VssBackupSpec(VssBackupType.FULL, false, true, new UUID[0]);
    }
    public static VssBackupSpec discoverInfo(UUID... writers) {
        // At least one writer id is required; calling discoverInfo() with no arguments fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(writers.length > 0);
        return new VssBackupSpec(VssBackupType.FULL, false, true, writers);
    }
    public static VssBackupSpec fileShareBackup() {
        // Writers are disabled and no writer ids are named.
        return new VssBackupSpec(VssBackupType.FULL, false, false, new UUID[0]);
    }

    public VssBackupSpec(VssBackupType type, boolean systemState, boolean writersEnabled, UUID[] writers) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(writers, "writers");
        this.type = type;
        this.systemState = systemState;
        this.writersEnabled = writersEnabled;
        this.writers = Arrays.copyOf(writers, writers.length);
    }

    public VssBackupType getType() {
        return type;
    }

    public boolean isSystemState() {
        return systemState;
    }

    public boolean isWritersEnabled() {
        return writersEnabled;
    }

    public UUID[] getWriters() {
        return Arrays.copyOf(writers, writers.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VssBackupSpec that = (VssBackupSpec) o;

        if (systemState != that.systemState) return false;
        if (writersEnabled != that.writersEnabled) return false;
        if (type != that.type) return false;
        if (!Arrays.equals(writers, that.writers)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals, with the array hashed by content.
        int result = type.hashCode();
        result = 31 * result + (systemState ? 1 : 0);
        result = 31 * result + (writersEnabled ? 1 : 0);
        result = 31 * result + Arrays.hashCode(writers);
        return result;
    }
}
