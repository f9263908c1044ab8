package com.jalvelio.dto.tasks;

/**
 * Success of a service task: start and duration are all it reports.
 */
public class GenericServiceTaskSuccess extends TaskSuccessResult {
}
