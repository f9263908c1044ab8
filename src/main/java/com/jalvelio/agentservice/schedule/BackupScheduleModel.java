/*
 * Builds a Schedule from parsed user settings, copying the daily part's enabled flag and time into
 * the schedule's existing daily object and installing the parsed advanced part as a whole.
 */
package com.jalvelio.agentservice.schedule;

import com.jalvelio.agentframework.schedule.AdvancedSchedule;
import com.jalvelio.agentframework.schedule.AdvancedScheduleInfo;
import com.jalvelio.agentframework.schedule.DailySchedule;
import com.jalvelio.agentframework.schedule.DailyScheduleInfo;
import com.jalvelio.agentframework.schedule.Schedule;

public class BackupScheduleModel implements ScheduleModel
{
	@Override
	public Schedule load()
	{
		Schedule schedule = new Schedule();

		// Any other daily fields keep the values a new Schedule starts with, because only these
		// two are copied.
		DailyScheduleInfo defaultDailySchedule = new DailySchedule().parseUserSettings();
		schedule.getDailySchedule().setEnabled( defaultDailySchedule.isEnabled() );
		schedule.getDailySchedule().setTime( defaultDailySchedule.getTime() );

		AdvancedScheduleInfo advancedSchedule = new AdvancedSchedule().parseUserSettings();
		schedule.setAdvancedSchedule( advancedSchedule );

		return schedule;
	}
}
