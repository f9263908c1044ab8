package com.jalvelio.dto.tasks;

/**
 * Success of a restart: start and duration are all it reports.
 */
public class RestartSuccess extends TaskSuccessResult {
}
