package com.jalvelio.dto.tasks;

/**
 * Success of a restore source preparation: start and duration are all it reports.
 */
public class RestoreSourcePreparationSuccess extends TaskSuccessResult {
}
