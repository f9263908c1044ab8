/*
 * Lets a caller store a ScheduleModel, which may fail with IOException, and read it back.
 */
package com.jalvelio.service.schedule;

import com.jalvelio.service.schedule.model.ScheduleModel;

import java.io.IOException;

public interface ScheduleService {

    void setScheduleModel(ScheduleModel scheduleModel) throws IOException;

    ScheduleModel getScheduleModel();
}
