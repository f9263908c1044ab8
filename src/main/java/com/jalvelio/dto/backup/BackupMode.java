/*
 * Two modes, which Jackson reads and writes by their constant names.
 */
package com.jalvelio.dto.backup;

public enum BackupMode {
    FULL, INCREMENTAL
}
