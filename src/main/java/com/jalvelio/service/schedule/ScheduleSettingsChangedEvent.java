package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModel;

/**
 * Posted on the event bus when the backup schedule settings have changed, with the schedule before
 * and after the change.
 */
public class ScheduleSettingsChangedEvent {
    private final ScheduleModel oldModel;
    private final ScheduleModel newModel;

    public ScheduleSettingsChangedEvent(ScheduleModel oldModel, ScheduleModel newModel) {
        this.oldModel = oldModel;
        this.newModel = newModel;
    }

    public ScheduleModel getOldModel() {
        return oldModel;
    }

    public ScheduleModel getNewModel() {
        return newModel;
    }
}
