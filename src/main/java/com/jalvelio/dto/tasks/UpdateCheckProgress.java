package com.jalvelio.dto.tasks;

/**
 * Progress of a update check: it reports no figures, its type alone tells the client which task runs.
 */
public class UpdateCheckProgress extends TaskStatusValue {
}
