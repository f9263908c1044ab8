package com.jalvelio.dto.tasks;

/**
 * Progress of a cleanup: it reports no figures, its type alone tells the client which task runs.
 */
public class CleanupProgress extends TaskStatusValue {
}
