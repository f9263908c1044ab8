package com.jalvelio.cleanup.services;

/**
 * Removes the files that the updater listed for cleanup.
 */
public interface UpdaterCleanupService extends Runnable {
}
