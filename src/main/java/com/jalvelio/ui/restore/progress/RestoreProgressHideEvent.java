package com.jalvelio.ui.restore.progress;

/**
 * Posted when the user hides the restore progress dialog; the task goes on in the background.
 */
public class RestoreProgressHideEvent {
}
