package com.jalvelio.ui.backup.progress;

/**
 * Posted when the user hides the backup progress dialog; the task goes on in the background.
 */
public class BackupProgressHideEvent {
}
