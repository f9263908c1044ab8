package com.jalvelio.dto.tasks;

import java.util.Locale;

public enum BackupType {
    PENDING, ONLINE, ROLLUP, HSM, OFFLINE, SNAPSHOT, LOCAL, IMPORT_PENDING, FINALISE_PENDING, UNCLASSIFIED, UNKNOWN, STALE;

    public String value() {
        return name();
    }

    /** Reads a request value such as "online" or "ONLINE". */
    public static BackupType fromValue(String value) {
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
