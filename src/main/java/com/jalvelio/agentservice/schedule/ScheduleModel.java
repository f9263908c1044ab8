/*
 * Source of a Schedule; BackupScheduleModel builds one from user settings.
 */
package com.jalvelio.agentservice.schedule;

import com.jalvelio.agentframework.schedule.Schedule;

public interface ScheduleModel
{
	Schedule load();
}
