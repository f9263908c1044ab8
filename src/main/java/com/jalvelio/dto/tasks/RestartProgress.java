package com.jalvelio.dto.tasks;

/**
 * Progress of a restart: it reports no figures, its type alone tells the client which task runs.
 */
public class RestartProgress extends TaskStatusValue {
}
