package com.jalvelio.ui.main;

/**
 * Posted by the restore action; the main window shows the restore tab and starts a restore.
 */
class RestoreEvent {
}
