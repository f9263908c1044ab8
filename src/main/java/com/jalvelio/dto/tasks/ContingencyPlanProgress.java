package com.jalvelio.dto.tasks;

/**
 * Progress of a contingency plan: it reports no figures, its type alone tells the client which task runs.
 */
public class ContingencyPlanProgress extends TaskStatusValue {
}
