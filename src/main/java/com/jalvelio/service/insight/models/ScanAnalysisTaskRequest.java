package com.jalvelio.service.insight.models;

/**
 * What asked for an insight scan.
 */
public enum ScanAnalysisTaskRequest {
    /** Asked for through the web API. */
    REST,
    /** The scan time set in the settings. */
    PROFILE,
    /** The daily check when no scan has run. */
    DAILY_CHECK,
    /** After a backup. */
    BACKUP,
    /** After archiving. */
    ARCHIVE
}
