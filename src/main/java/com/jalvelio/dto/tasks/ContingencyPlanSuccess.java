package com.jalvelio.dto.tasks;

/**
 * Success of a contingency plan: start and duration are all it reports.
 */
public class ContingencyPlanSuccess extends TaskSuccessResult {
}
