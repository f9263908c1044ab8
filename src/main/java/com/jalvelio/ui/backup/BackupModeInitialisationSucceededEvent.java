package com.jalvelio.ui.backup;

/**
 * Posted when the backup view has built its tabs from the service's features.
 */
public class BackupModeInitialisationSucceededEvent {
}
