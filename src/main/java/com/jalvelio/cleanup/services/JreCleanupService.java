package com.jalvelio.cleanup.services;

/**
 * Removes runtimes of earlier installs that the running one no longer uses.
 */
public interface JreCleanupService extends Runnable {
}
