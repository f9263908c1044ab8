/*
 * Interprets a daily schedule: it converts between DailyScheduleInfo and its text form, builds one
 * from user settings, and computes the next and last run times. The enabled state lives in the
 * info object, and both time queries return null for missing or disabled data.
 */
package com.jalvelio.agentframework.schedule;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.util.type.HourMinute;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One backup a day at a set time. Written as the time ("18:00"), with a leading '!' when
 * disabled.
 */
public class DailySchedule implements ScheduleI<DailyScheduleInfo> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DailySchedule.class);
    private static final String DISABLED = "!";

    @Override
    public boolean isEnabled(DailyScheduleInfo data) {
        return data.isEnabled();
    }

    @Override
    public void setEnabled(DailyScheduleInfo data, boolean enabled) {
        data.setEnabled(enabled);
    }

    /** Today's time when it is still after {@code after}, else tomorrow's. */
    @Override
    public Date getNextInstance(DailyScheduleInfo data, Date after) {
        if (data == null || !data.isEnabled()) {
            return null;
        }
        // The calendar starts from the reference date, so only the clock time is replaced; zeroing
        // seconds and milliseconds puts the run exactly on the minute.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(after);
        cal.set(Calendar.HOUR_OF_DAY, data.getTime().getHour());
        cal.set(Calendar.MINUTE, data.getTime().getMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The candidate must be strictly later. With a time of 18:00, a reference of 17:30 gives
        // 18:00 the same day, while a reference of exactly 18:00 gives 18:00 the next day.
        if (!cal.getTime().after(after)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTime();
    }

    @Override
    public Date getLastScheduleBefore(DailyScheduleInfo data, Date before) {
        if (data == null || !data.isEnabled()) {
            return null;
        }
        // The info object itself works out the previous run; this only filters out missing or
        // disabled data.
        return data.getLastScheduleBefore(before);
    }

    /**
     * Enabled while the scheduler is active and the advanced schedule is not in use; the time is
     * the scheduler time setting.
     */
    @Override
    public DailyScheduleInfo parseUserSettings() {
        UserSettings settings = Manager.getInstance().getCoreFactory().getUserSettings();
        DailyScheduleInfo result = new DailyScheduleInfo();
        result.setEnabled(UserSetting.SCHEDULER_ACTIVE.getBoolean(settings)
                && !UserSetting.SCHEDULER_ADVANCEDSCHEDULE.getBoolean(settings));
        result.setTime(UserSetting.SCHEDULER_TIME.getValue(settings, HourMinute.class));
        return result;
    }

    /** Blank or unreadable text gives the default daily schedule. */
    @Override
    public DailyScheduleInfo parse(String text) {
        DailyScheduleInfo result = new DailyScheduleInfo();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        String t = text.trim();
        // A leading '!' marks the entry disabled and is stripped before the time is read, so
        // "!18:00" gives a disabled schedule at 18:00.
        result.setEnabled(!t.startsWith(DISABLED));
        try {
            result.setTime(HourMinute.valueOf(t.startsWith(DISABLED) ? t.substring(1) : t));
        } catch (NumberFormatException e) {
            LOGGER.error("Failed to parse daily schedule \"{}\".", text, e);
        }
        return result;
    }

    @Override
    public String stream(DailyScheduleInfo data) {
        // A disabled entry gets the '!' prefix ahead of the time's text, so parse reads it back as
        // disabled.
        return data == null ? "" : (data.isEnabled() ? "" : DISABLED) + data.getTime();
    }

    @Override
    public String toString() {
        // This matches the key under which Schedule registers this interpreter.
        return Schedule.DAILY;
    }
}
