/*
 * Creates a legacy task that moves the locations described by the given model.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.agentservice.tasks.AbstractLegacyTask;
import com.jalvelio.service.locations.MoveLocationsModel;

public interface MoveLocationsTaskFactory {
    AbstractLegacyTask createTask(MoveLocationsModel moveLocationsModel);
}
