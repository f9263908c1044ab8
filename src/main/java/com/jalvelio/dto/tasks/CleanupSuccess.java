package com.jalvelio.dto.tasks;

/**
 * Success of a cleanup: start and duration are all it reports.
 */
public class CleanupSuccess extends TaskSuccessResult {
}
