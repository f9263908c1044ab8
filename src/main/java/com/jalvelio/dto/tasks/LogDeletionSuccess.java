package com.jalvelio.dto.tasks;

/**
 * Success of a log deletion: start and duration are all it reports.
 */
public class LogDeletionSuccess extends TaskSuccessResult {
}
