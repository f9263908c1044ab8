/*
 * Holds a daily and an advanced schedule editor, new ones by default or the given ones, and
 * build() makes a ScheduleModel from what each editor builds at the time of the call.
 */
package com.jalvelio.service.schedule.model;

/** A {@link ScheduleModel} editor. */
public class ScheduleModelEditor {

  private DailyScheduleEditor daily;
  private AdvancedScheduleEditor advanced;

  public ScheduleModelEditor() {
    daily = new DailyScheduleEditor();
    advanced = new AdvancedScheduleEditor();
  }

  public ScheduleModelEditor(DailyScheduleEditor daily, AdvancedScheduleEditor advanced) {
    this.daily = daily;
    this.advanced = advanced;
  }

  public DailyScheduleEditor getDaily() {
    return daily;
  }

  public AdvancedScheduleEditor getAdvanced() {
    return advanced;
  }

  public ScheduleModel build() {
    return new ScheduleModel(daily.build(), advanced.build());
  }
}
