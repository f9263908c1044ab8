package com.jalvelio.shared.backup;

/**
 * Whether the service starts a backup when it starts: DEFAULT does not, ONCE does on the next
 * start only and then returns to DEFAULT.
 */
public enum BackupOnStartupMode {
    DEFAULT,
    ONCE
}
