package com.jalvelio.dto.log;

public enum LogContentType {
    FULL(""), SUMMARY("_summary");

    private final String suffix;

    LogContentType(String suffix) {
        this.suffix = suffix;
    }

    /** Appended to the full log's file name, so "Backup1.log" has the summary "Backup1.log_summary". */
    public String getSuffix() {
        return suffix;
    }
}
