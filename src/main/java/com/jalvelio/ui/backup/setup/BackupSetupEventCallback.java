package com.jalvelio.ui.backup.setup;

/**
 * Told the id of each backup task the service accepted, so its progress can be shown.
 */
@FunctionalInterface
public interface BackupSetupEventCallback {

    void activate(String taskId);
}
