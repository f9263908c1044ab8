/*
 * Holds the settings of a once-a-day schedule: an enabled flag and a time of day, which default to
 * enabled at HourMinute.SUPPER_TIME. getLastScheduleBefore places that time on the given date to
 * find the latest past run.
 */
package com.jalvelio.agentframework.schedule;

import com.jalvelio.util.type.HourMinute;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DailyScheduleInfo {
	
	boolean enabled = true;
	HourMinute time = HourMinute.SUPPER_TIME;
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public HourMinute getTime() {
		return time;
	}
	
	public void setTime(HourMinute time) {
		// Null restores the default time rather than clearing it.
		this.time = (time != null) ? time : HourMinute.SUPPER_TIME;
	}
	
	public void setTime(String timeStr) {
		this.time = HourMinute.valueOf(timeStr);
	}
	
	@Override
	public String toString() {
		return (enabled) ? ("@ " + time) : "disabled";
	}
	
	/**
	 * Looks only at the same calendar day in the default time zone. With a time of 18:00, now at
	 * 19:30 gives 18:00 that day, while now at 17:00 or exactly 18:00:00 gives null instead of the
	 * previous day's run.
	 */
	public Date getLastScheduleBefore(Date now) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(now);
		cal.set(Calendar.HOUR_OF_DAY, time.getHour());
		cal.set(Calendar.MINUTE, time.getMinute());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date time = cal.getTime();
		if (time.toInstant().isBefore(now.toInstant())) {
			return time;
		}
		return null;
	}
	
}
