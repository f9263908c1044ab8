package com.jalvelio.ui.schedule;

/**
 * The backup schedule: the user's daily or advanced times and what the profile fixes.
 */
public interface UiSchedule {

    UiScheduleModel getModel();

    void setModel(UiScheduleModel model);
}
