package com.jalvelio.dto.capita;

/**
 * The SIMS directories that are backed up beside the databases.
 */
public enum CapitaDirectoryId {
    SHARED("Shared", "C:\\SIMS\\Shared"), DMS("DMS", "C:\\SIMS\\DMS");

    private final String logMsg;
    private final String defaultPath;

    CapitaDirectoryId(String logMsg, String defaultPath) {
        this.logMsg = logMsg;
        this.defaultPath = defaultPath;
    }

    public String getLogMsg() {
        return logMsg;
    }

    /** Where the directory is when discovery or the user names no other place. */
    public String getDefaultPath() {
        return defaultPath;
    }
}
