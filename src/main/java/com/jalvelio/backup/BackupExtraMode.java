package com.jalvelio.backup;

/**
 * When the extra data (metadata) of unchanged entries is read again: AUTO where their change
 * time moved, ALWAYS for every entry, PROCESSED only for entries whose data is processed.
 */
public enum BackupExtraMode {
    AUTO,
    ALWAYS,
    PROCESSED
}
