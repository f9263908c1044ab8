package com.jalvelio.dto.log;

import java.util.Locale;

public enum LogType {
    BACKUP("Backup"), RESTORE("Restore"), ROLLUP("Rollup"), SCAN_ANALYSIS("Scan"), ARCHIVE("Archive");

    private final String prefix;

    LogType(String prefix) {
        this.prefix = prefix;
    }

    /** The start of the log file names of this type, e.g. "Backup" in "Backup2020-01-01.log". */
    public String getPrefix() {
        return prefix;
    }

    /** Whether the given lower-cased file name is a full log of this type. */
    public boolean match(String name) {
        return name.startsWith(prefix.toLowerCase(Locale.ROOT)) && name.endsWith(".log");
    }

    /** Every log type writes a summary file beside its full log. */
    public boolean isSummarisable() {
        return true;
    }
}
